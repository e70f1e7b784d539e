/*
 * Shows a countdown button made of a progress bar, an icon, a text and a separate click zone.
 * render sets its colours, sizes and the click-zone ratio. setCountdown reads the lifecycle stored
 * by registerLifeCycle, so registerLifeCycle must run first; startCountdown then starts the
 * LifecycleCountdown that setCountdown built. Each timeLeft value is collected on the main thread
 * and updates the views for the chosen mode. The click zone stays unclickable until time left is
 * exactly zero.
 */
package io.voodoo.adn.sdk.internal.core.shared.ui

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import io.voodoo.adn.R
import io.voodoo.adn.sdk.internal.core.shared.model.CountdownButtonRender
import io.voodoo.adn.sdk.internal.core.shared.model.CountdownRenderMode
import io.voodoo.adn.sdk.internal.core.shared.model.ViewClickRatio
import io.voodoo.adn.sdk.internal.core.shared.utils.LifecycleCountdown
import io.voodoo.adn.sdk.internal.core.shared.utils.millisToSecond
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class CountdownButtonImpl(
    context: Context,
    attributeSet: AttributeSet?
) : ConstraintLayout(context, attributeSet), CountdownButton {

    /**
     * Kotlin runs initializers in declaration order, so the layout is inflated before the
     * findViewById properties below look up its children.
     */
    init {
        inflate(context, R.layout.adn__view_countdown_button, this)
    }

    /**
     * Runs on the main dispatcher because ticks touch views; destroy cancels it, which stops
     * collecting ticks.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private lateinit var activityLifecycle: Lifecycle
    private var countdown: LifecycleCountdown? = null
    private lateinit var countdownRenderMode: CountdownRenderMode

    private val progressBar = findViewById<ProgressBar>(R.id.adn__countdownButtonProgress)
    private val iconView = findViewById<ImageView>(R.id.adn__countdownButtonIcon)
    private val textView = findViewById<TextView>(R.id.adn__countdownButtonText)
    private val clickableZone = findViewById<View>(R.id.adn__countdownClickZone)

    /**
     * Once set, this stays true, and render then stores new ratios without resizing the click
     * zone.
     */
    private var useAfterClickRatio = false
    private var clickRatio: ViewClickRatio? = null

    override fun getViewId(): Int = id

    override fun registerLifeCycle(lifecycle: Lifecycle) {
        activityLifecycle = lifecycle
    }

    @SuppressLint("SetTextI18n")
    override fun render(render: CountdownButtonRender) {
        /**
         * this part must not fail, errors are swallowed
         */
        runCatching {
            iconView.setImageResource(render.icons.primary)
            iconView.imageTintList = ColorStateList.valueOf(render.tint)
            textView.setTextColor(render.tint)
            textView.setTextSize(render.textSize.toFloat())

            progressBar.progressTintList = ColorStateList.valueOf(render.progressTint)

            // Stored even when it is not applied, so a later switch to the after-click value uses
            // the latest render's ratio.
            clickRatio = render.clickSizeRatio
            if (!useAfterClickRatio) {
                setClickSizeRatio(clickRatio = render.clickSizeRatio)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun setCountdown(initialTime: Long, renderMode: CountdownRenderMode) {
        when (renderMode) {
            CountdownRenderMode.PROGRESS_ICON -> {
                // The bar's max is the start time and its progress is the time left, so it empties
                // as time runs out; toInt keeps only the low 32 bits of the Long.
                progressBar.max = initialTime.toInt()
                progressBar.isVisible = true
                iconView.isVisible = true
            }
            CountdownRenderMode.TEXT_ICON -> {
                textView.isVisible = true
            }
            // In this mode the icon stays hidden until onCountDownChange sees zero.
            CountdownRenderMode.INVISIBLE_ICON -> iconView.isVisible = false
            else -> Unit
        }

        // Clicks are blocked from setup until the countdown reports zero.
        clickableZone.isClickable = false

        countdownRenderMode = renderMode

        countdown = LifecycleCountdown(
            initialTime,
            renderMode.timeInterval,
            activityLifecycle
        ).apply {
            // Each emitted time left goes to onCountDownChange, in scope, until the scope is
            // cancelled.
            timeLeft.onEach { onCountDownChange(it) }.launchIn(scope)
        }
    }

    @SuppressLint("SetTextI18n", "SwitchIntDef")
    private fun onCountDownChange(timeLeft: Long) {
        when (countdownRenderMode) {
            CountdownRenderMode.PROGRESS_ICON -> progressBar.progress = timeLeft.toInt()

            CountdownRenderMode.TEXT_ICON -> if (timeLeft > 0) {
                textView.text = timeLeft.millisToSecond().toString()
            } else {
                textView.isVisible = false
                iconView.isVisible = true
            }

            CountdownRenderMode.INVISIBLE_ICON -> if (timeLeft == 0L) {
                iconView.isVisible = true
            }

            else -> Unit
        }

        // Only an exact 0 enables clicks, so a negative value would leave the zone disabled.
        clickableZone.isClickable = timeLeft == 0L
    }

    override fun setVisible(visible: Boolean) {
        isVisible = visible
    }

    override fun setOnClick(onClick: () -> Unit) {
        clickableZone.setOnClickListener { onClick() }
    }

    override fun startCountdown() {
        countdown?.start()
    }

    override fun setTag(key: String) {
        // The click zone is tagged with the key plus "clickZone" and the view itself with the bare
        // key.
        clickableZone.tag = "${key}clickZone"
        super.setTag(key)
    }

    override fun cancelCountDown() {
        countdown?.destroy()
        // Destroying the countdown emits nothing here, so the zero tick is applied by hand: the
        // icon shows and the zone becomes clickable.
        onCountDownChange(0L)
    }

    override fun destroy() {
        scope.cancel()
        countdown?.destroy()
        countdown = null
    }

    override fun updateClickRatioToAfterClickValue() {
        // Switches to the after-click value for good, then resizes at once with the last stored
        // ratio.
        useAfterClickRatio = true
        setClickSizeRatio(clickRatio)
    }

    private fun setClickSizeRatio(clickRatio: ViewClickRatio?) {
        // A null ratio object or a null chosen field falls back to 2f.
        val ratio = if (useAfterClickRatio) clickRatio?.valueAfterClick else clickRatio?.value

        var viewRatio = ratio ?: 2f
        // Ratios above 0.4 shrink by 0.1 (2f becomes 1.9f, 0.5f about 0.4f); 0.4f or less is kept
        // as is.
        viewRatio = if (viewRatio > 0.4f) {
            viewRatio - 0.1f
        } else {
            viewRatio
        }

        this.resizeChild(clickableZone, viewRatio)
    }

    override fun setDebuggable(debugEnabled: Boolean) {
        // A false value leaves the background as it is, so debugging can't be turned off here.
        if (debugEnabled) {
            clickableZone.setBackgroundColor(Color.RED)
        }
    }
}
