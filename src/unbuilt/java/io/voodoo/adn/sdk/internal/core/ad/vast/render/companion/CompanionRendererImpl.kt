/*
 * A ConstraintLayout view that shows a VAST companion creative together with a countdown dismiss
 * button and a privacy button. load picks an image or HTML creative controller from the resource
 * type, puts its view into the content frame hidden, and loads it. show then starts the countdown,
 * shows the creative and makes this view visible. Creative callbacks arrive through
 * AdCreativeInteractor and are passed on to the CompanionInteractor set with setInteractor. Button
 * taps go to the same interactor, so setInteractor must be called before the view is used.
 */
package io.voodoo.adn.sdk.internal.core.ad.vast.render.companion

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle

import io.voodoo.adn.R
import io.voodoo.adn.sdk.internal.core.ad.vast.model.VastResource
import io.voodoo.adn.sdk.internal.core.ad.vast.render.model.VastCompanionModel
import io.voodoo.adn.sdk.internal.core.shared.ad.AdCreativeController
import io.voodoo.adn.sdk.internal.core.shared.ad.AdCreativeHtmlController
import io.voodoo.adn.sdk.internal.core.shared.ad.AdCreativeImageController
import io.voodoo.adn.sdk.internal.core.shared.ad.AdCreativeInteractor
import io.voodoo.adn.sdk.internal.core.shared.model.AdRenderConfig
import io.voodoo.adn.sdk.internal.core.shared.model.AssetType
import io.voodoo.adn.sdk.internal.core.shared.model.RenderState
import io.voodoo.adn.sdk.internal.core.shared.model.XYCoordinate
import io.voodoo.adn.sdk.internal.core.shared.model.toAdWebConfig
import io.voodoo.adn.sdk.internal.core.shared.ui.CountdownButton
import io.voodoo.adn.sdk.internal.core.shared.ui.CountdownButtonImpl
import io.voodoo.adn.sdk.internal.core.shared.ui.GenericIconButton
import io.voodoo.adn.sdk.internal.core.shared.ui.GenericIconButtonImpl
import io.voodoo.adn.sdk.internal.core.shared.ui.alignChild
import io.voodoo.adn.sdk.internal.core.shared.ui.detachFromParent
import io.voodoo.adn.sdk.internal.core.shared.utils.secondToMillis
import io.voodoo.adn.sdk.internal.domain.model.AdFeatureConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

internal class CompanionRendererImpl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(
    context,
    attrs,
    defStyleAttr
), CompanionRenderer, AdCreativeInteractor {

    private val scope = CoroutineScope(Dispatchers.Main)

    private val resourceContainer: FrameLayout
    private val dismissButton: CountdownButton
    private val infoButton: GenericIconButton

    private var creativeController: AdCreativeController? = null
    private var interactor: CompanionInteractor? = null

    init {
        // Inflates into this view, so the findViewById calls below find the layout's buttons and
        // content frame.
        inflate(context, R.layout.adn__view_companion_renderer, this)
        dismissButton = findViewById<CountdownButtonImpl>(R.id.adn__companionCloseButton).apply {
            // Closing goes through onCreativeClose, which reports a dismiss to the interactor.
            setOnClick { onCreativeClose() }
        }
        resourceContainer = findViewById(R.id.adn__companionContentLayout)
        infoButton = findViewById<GenericIconButtonImpl>(R.id.adn__companionPrivacyButton).apply {
            setOnClick {
                // Ignored while no interactor is set.
                interactor?.onPrivacyClick()
            }
        }
    }

    private fun attachContentView(view: View) {
        // Gives the view a fresh id and removes it from any previous parent. Android rejects
        // adding a view that already has a parent.
        view.id = ViewCompat.generateViewId()
        view.detachFromParent()
        resourceContainer.run {
            // Clears the frame so that only one creative is attached at a time.
            removeAllViews()
            addView(
                view,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
        }
        // Hidden while it loads. This method never makes it visible again.
        view.visibility = View.INVISIBLE
    }

    private fun detachContentView() {
        resourceContainer.removeAllViews()
    }

    private fun renderDismissButton(config: AdRenderConfig) {
        val buttonRender = config.render.closeButton
        dismissButton.run {
            // The close delay is given in seconds and passed through secondToMillis, together with
            // the mode from the close button render config.
            setCountdown(
                config.closeDelaySeconds.secondToMillis(),
                buttonRender.mode
            )
            setVisible(true)
            tag = "AdClose"
            // Positions the button inside this layout according to its render config.
            alignChild(
                this@CompanionRendererImpl,
                this@run,
                buttonRender
            )
            render(buttonRender)
        }
    }

    private fun renderInfoButton(config: AdRenderConfig) {
        val buttonRender = config.render.privacyButton
        infoButton.run {
            setVisible(true)
            alignChild(
                this@CompanionRendererImpl,
                this,
                buttonRender
            )
            render(buttonRender)
        }
    }

    override fun adjustClickSizeRatioAfterClick() {
        dismissButton.updateClickRatioToAfterClickValue()
    }

    override fun applyLayoutConfig(config: AdRenderConfig) {
        // Sets the background, then the privacy button, then the dismiss button with its countdown
        // configured but not started. The countdown starts in show.
        setBackgroundColor(config.render.backgroundColor)
        renderInfoButton(config)
        renderDismissButton(config)
    }

    override fun destroy() {
        // Cancels the scope, hides the view and removes the creative view before destroying the
        // controller.
        scope.cancel()
        visibility = View.GONE
        detachContentView()
        creativeController?.destroy()
        creativeController = null
    }

    override suspend fun load(
        companion: VastCompanionModel,
        featureConfig: AdFeatureConfig
    ) {
        // Any failure in choosing, attaching or loading the creative is swallowed. If it happens
        // before the controller is assigned, creativeController keeps its earlier value, which is
        // null on a first load, so renderingState reports FAIL.
        runCatching {
            val resource = companion.resource
            val controller = when {
                // Only a static resource that passes isImageResource gets the image controller.
                // Every other resource, including other static ones, is rendered as HTML.
                resource is VastResource.Static && resource.isImageResource() -> {
                    AdCreativeImageController(
                        context,
                        resource.content(),
                        this
                    )
                }

                else -> {
                    val webConfig = featureConfig.toAdWebConfig(false)
                    AdCreativeHtmlController(
                        context,
                        resource.content(),
                        webConfig,
                        this
                    )
                }
            }

            // Stored before attaching and loading, so destroy can still release it if load throws.
            creativeController = controller
            attachContentView(controller.creativeView())
            controller.load()
        }
    }

    /**
     * The asset type and tap position are not used. Every creative click is forwarded as a
     * click-through, and the dismiss button switches to its after-click click ratio.
     */
    override fun onCreativeClick(
        assetType: AssetType,
        xyCoordinate: XYCoordinate?
    ) {
        interactor?.onClickThrough()
        dismissButton.updateClickRatioToAfterClickValue()
    }

    override fun onCreativeClose() {
        interactor?.onDismiss()
    }

    override fun onCreativeDisplayed() {
        interactor?.onDisplayed()
    }

    override fun onCreativeError(error: String?) {
        // The countdown is cancelled after the interactor is told about the error.
        interactor?.onError(error)
        dismissButton.cancelCountDown()
    }

    override fun registerLifeCycle(lifecycle: Lifecycle) {
        dismissButton.registerLifeCycle(lifecycle)
    }

    /**
     * FAIL when no creative controller exists. The companion controller reports NONE when no
     * renderer is attached at all.
     */
    override fun renderingState(): RenderState = creativeController?.renderingState() ?: RenderState.FAIL

    override fun setInteractor(companionInteractor: CompanionInteractor) {
        interactor = companionInteractor
    }

    /**
     * Starts the countdown, then shows the creative, and only then makes this view visible, so the
     * view does not appear before the creative has been asked to show.
     */
    override suspend fun show() {
        dismissButton.startCountdown()
        creativeController?.show()
        visibility = View.VISIBLE
    }
}
