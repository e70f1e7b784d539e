/*
 * Drives a fullscreen web-stream ad: it parses the ad content, passes the resulting HTML to an
 * MRAID controller, and turns that controller's events into its own event flow. A successful load
 * stores the parsed model in ad, and click and impression handling read from that model, so
 * controller events that arrive before then are dropped. Click and impression trackers are retried
 * until a tracking call reports success, and are not retried after that. destroy cancels the
 * shared scope, which stops event collection and any pending emissions.
 */
package io.voodoo.adn.sdk.internal.core.fullscreen.webstream

import android.content.Context
import android.view.View
import androidx.lifecycle.Lifecycle
import io.voodoo.adn.sdk.internal.core.ad.mraid.model.MraidPlacementType
import io.voodoo.adn.sdk.internal.core.ad.mraid.render.MraidAdController
import io.voodoo.adn.sdk.internal.core.ad.mraid.render.MraidAdControllerEvent
import io.voodoo.adn.sdk.internal.core.ad.mraid.render.MraidAdControllerImpl
import io.voodoo.adn.sdk.internal.core.ad.webstream.helpers.WebStreamAdParser
import io.voodoo.adn.sdk.internal.core.ad.webstream.render.WebStreamAdModel
import io.voodoo.adn.sdk.internal.core.ad.webstream.tracker.WebStreamAdTracker
import io.voodoo.adn.sdk.internal.core.shared.model.AssetType
import io.voodoo.adn.sdk.internal.core.shared.model.RenderState
import io.voodoo.adn.sdk.internal.core.shared.model.Result
import io.voodoo.adn.sdk.internal.core.shared.model.toAdWebConfig
import io.voodoo.adn.sdk.internal.core.shared.services.ExternalLinkHandler
import io.voodoo.adn.sdk.internal.domain.model.AdInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class WebStreamFullscreenAdControllerImpl(
    private val context: Context,
    private val parameters: AdInfo,
    private val externalLinkHandler: ExternalLinkHandler = ExternalLinkHandler(context),
    private val parser: WebStreamAdParser = WebStreamAdParser(),
    private val tracker: WebStreamAdTracker = WebStreamAdTracker(),
    private val adController: MraidAdController = MraidAdControllerImpl(
        context,
        MraidPlacementType.Interstitial,
        parameters.toAdWebConfig(true),
    ),
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main),
) : WebStreamFullscreenAdController {

    /**
     * With no replay or extra buffer, an event emitted while nothing collects is lost, and emit
     * suspends until the current collectors receive it.
     */
    private val _event = MutableSharedFlow<WebStreamFullscreenAdEvent>()
    override val event: Flow<WebStreamFullscreenAdEvent> = _event

    private var ad: WebStreamAdModel? = null

    // region Trackers
    private var clickTracked = false
    private var impressionTracked = false
    // endregion

    init {
        // Collection starts when the object is built, so controller events can arrive before load;
        // each handler checks ad and returns early if it is null.
        adController.event.onEach {
            when (it) {
                MraidAdControllerEvent.AdTransition -> {
                    onEvent(WebStreamFullscreenAdEvent.AdTransition(RenderState.SUCCESS))
                }

                is MraidAdControllerEvent.ClickThrough -> {
                    onAdClicked(it)
                }

                MraidAdControllerEvent.Dismiss -> {
                    onEvent(WebStreamFullscreenAdEvent.Dismiss)
                }

                MraidAdControllerEvent.Impression -> {
                    onAdDisplayed()
                }

                MraidAdControllerEvent.ClickPrivacy -> {
                    onPrivacyClick()
                }
            }
        }.launchIn(scope)
    }

    private fun onAdClicked(event: MraidAdControllerEvent.ClickThrough) {
        // If no ad is loaded, a click is ignored completely: nothing is tracked, no event is
        // emitted and no link is opened.
        val clickThroughUrl = ad?.clickThroughUrl ?: return
        val clickTrackers = ad?.clickTrackers
        // Click trackers are retried on each click until track returns true; after that, clicks
        // only emit the event and open the URL.
        if (clickTracked.not()) {
            if (tracker.track(clickTrackers)) {
                clickTracked = true
            }
        }
        val assetType = event.assetType ?: AssetType.AD_CREATIVE_UNKNOWN
        onEvent(WebStreamFullscreenAdEvent.ClickThrough(assetType))
        externalLinkHandler.open(clickThroughUrl)
    }

    private fun onAdDisplayed() {
        val impressionTracking = ad?.impressionTracking ?: return
        // The Impression event goes out only together with the first successful tracking call; if
        // track fails, the next Impression from the controller tries again.
        if (impressionTracked.not()) {
            if (tracker.track(impressionTracking)) {
                impressionTracked = true
                onEvent(WebStreamFullscreenAdEvent.Impression)
            }
        }
    }

    /**
     * Each emission runs in its own coroutine, so the collector in init never suspends on _event;
     * once destroy cancels the scope, these launches no longer run.
     */
    private fun onEvent(event: WebStreamFullscreenAdEvent): Job = scope.launch {
        _event.emit(event)
    }

    private fun onPrivacyClick() {
        val privacyUrl = "https://www.adnetwork.example/privacy"
        externalLinkHandler.open(privacyUrl)
    }

    /**
     * Taken straight from the ad parameters, so it is null whenever they give no orientation.
     */
    override fun adOrientation(): Int? {
        return parameters.orientation()
    }

    override fun adView(): View {
        return adController.adView()
    }

    override fun canShow(): Boolean {
        return ad != null
    }

    override fun destroy() {
        // Any exception thrown during teardown is swallowed; the scope is cancelled first so no
        // events are handled while the controller is destroyed.
        runCatching {
            scope.cancel()
            ad = null
            adController.destroy()
        }
    }

    override suspend fun load(): Result<Unit, String> {
        // Clearing ad first keeps canShow false while loading, and it stays false if the load
        // fails.
        ad = null
        val htmlResult = withContext(Dispatchers.IO) {
            parser(parameters.content())
        }

        when (htmlResult) {
            is Result.Failure -> {
                // The parser's own failure detail is replaced by a fixed message.
                return Result.Failure("ParsingError")
            }

            is Result.Success -> {
                // ad is set only after the MRAID controller loads successfully; a failure from the
                // controller is returned to the caller unchanged.
                val result = adController.load(htmlResult.value.content, isFullscreen = true)
                if (result is Result.Success) {
                    ad = htmlResult.value
                }
                return result
            }
        }
    }

    override fun registerLifeCycle(lifecycle: Lifecycle) {
        adController.registerLifeCycle(lifecycle)
    }

    /**
     * Delegates directly to the controller and does not check canShow first.
     */
    override suspend fun show() {
        adController.show()
    }
}
