/*
 * Connects a companion renderer to the VAST tracker, the external link handler and a stream of
 * VastCompanionEvent values. attachRender makes this object the renderer's interactor. The
 * renderer's user and creative callbacks come back into the on* methods, which record tracking and
 * emit events on a main-dispatcher scope. load, show and renderingState delegate to the attached
 * renderer and do nothing useful before attachRender. clickTracked makes the tracker's click fire
 * at most once, and a linear click-through also sets it.
 */
package io.voodoo.adn.sdk.internal.core.ad.vast.render.companion

import androidx.lifecycle.Lifecycle

import io.voodoo.adn.sdk.internal.core.ad.vast.render.model.VastCompanionModel
import io.voodoo.adn.sdk.internal.core.ad.vast.tracker.CompanionVastTracker
import io.voodoo.adn.sdk.internal.core.shared.model.AdRenderConfig
import io.voodoo.adn.sdk.internal.core.shared.model.RenderState
import io.voodoo.adn.sdk.internal.core.shared.services.ExternalLinkHandler
import io.voodoo.adn.sdk.internal.domain.model.AdFeatureConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

internal class CompanionControllerImpl(
    private val companion: VastCompanionModel,
    private val renderConfig: AdRenderConfig,
    private val featureConfig: AdFeatureConfig,
    private val externalLinkHandler: ExternalLinkHandler,
    private var tracker: CompanionVastTracker = CompanionVastTracker.from(companion),
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
) : CompanionController {

    private var clickTracked: Boolean = false
    private var renderer: CompanionRenderer? = null

    /**
     * Uses default settings: no replay and no extra buffer. An event emitted while nothing
     * collects is lost, and with collectors emit suspends until every collector has received it.
     */
    private val _event = MutableSharedFlow<VastCompanionEvent>()
    override val event: Flow<VastCompanionEvent>
        get() = _event

    /**
     * Launches each emit in its own coroutine so the non-suspending callbacks can publish events.
     * Once destroy cancels the scope, no further events are emitted.
     */
    private fun onEvent(event: VastCompanionEvent) = scope.launch {
        _event.emit(event)
    }

    override fun attachRender(
        companionRenderer: CompanionRenderer,
        lifecycle: Lifecycle
    ) {
        // Sets the interactor first, so callbacks raised while the lifecycle and layout config are
        // applied already reach this controller.
        companionRenderer.setInteractor(this)
        companionRenderer.registerLifeCycle(lifecycle)
        companionRenderer.applyLayoutConfig(renderConfig)
        renderer = companionRenderer
    }

    override fun destroy() {
        runCatching {
            // Cancels the scope before tearing down the renderer, so any pending emits stop.
            // Resetting clickTracked lets a new click be tracked if this object is reused.
            scope.cancel()
            renderer?.destroy()
            clickTracked = false
            renderer = null
        }
    }

    override suspend fun load() {
        renderer?.load(companion, featureConfig)
    }

    override fun onClickThrough() {
        // If there is no click-through URL, the click is ignored completely: no tracking, no link
        // and no event. Otherwise the link opens and ClickThrough is emitted on every click, but
        // trackClick runs only on the first.
        companion.clickThroughUrl?.let { uri ->
            if (!clickTracked) {
                tracker.trackClick()
                clickTracked = true
            }
            externalLinkHandler.open(uri)
            onEvent(VastCompanionEvent.ClickThrough)
        }
    }

    override fun onDismiss() {
        onEvent(VastCompanionEvent.Dismiss)
    }

    override fun onDisplayed() {
        tracker.trackCreativeView()
        onEvent(VastCompanionEvent.Displayed)
    }

    override fun onError(error: String?) {
        onEvent(VastCompanionEvent.Error(error))
    }

    /**
     * A click on the linear ad counts as the companion's click. It marks the click as tracked and
     * clears the tracker's click tracking, so a later companion click opens the link without
     * calling trackClick.
     */
    override fun onLinearClickThrough() {
        renderer?.adjustClickSizeRatioAfterClick()
        clickTracked = true
        tracker.clearClickTracking()
    }

    override fun onPrivacyClick() {
        externalLinkHandler.open("https://www.sdk-vendor.example/privacy")
    }

    /**
     * NONE when no renderer is attached.
     */
    override fun renderingState(): RenderState = renderer?.renderingState() ?: RenderState.NONE

    override suspend fun show() {
        renderer?.show()
    }

}
