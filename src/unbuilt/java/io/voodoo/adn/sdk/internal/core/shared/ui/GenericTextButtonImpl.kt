/*
 * Styles a text view as a button: render applies the text colour, the text size and a background
 * fill colour, and clicks are passed to a callback.
 */
package io.voodoo.adn.sdk.internal.core.shared.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import io.voodoo.adn.sdk.internal.core.shared.model.TextButtonRender

internal class GenericTextButtonImpl(
    context: Context,
    attributeSet: AttributeSet?
) : AppCompatTextView(context, attributeSet), GenericTextButton {

    override fun getViewId(): Int = id

    override fun render(render: TextButtonRender) {
        /**
         * this part must not fail, errors are swallowed
         */
        runCatching {
            setTextColor(render.tint)
            textSize = render.textSize.toFloat()
            (background as GradientDrawable).run {
                // Mutating first keeps the colour change from reaching other views that share the
                // same drawable state.
                mutate()
                setColor(render.backgroundTint)
            }
        }
    }

    override fun setVisible(visible: Boolean) {
        isVisible = visible
    }

    override fun setOnClick(onClick: () -> Unit) {
        setOnClickListener { onClick() }
    }
}
