/*
 * Runs one fullscreen ad through load, show and teardown, joining the public AdnFullscreenAd API,
 * the ad request callback and the FullscreenAd renderer's listener. load checks initialization and
 * request validity, moves the state from NONE to LOADING and starts RequestAdController. On
 * success a FullscreenAd is built and loaded with a timeout, and its onLoad marks the ad LOADED.
 * Every load failure, hide or show error ends in destroyAd, which resets the state to NONE and
 * clears the ad and timing fields so the handler can load again. Events go to the listener and to
 * analytics along with the stored start times.
 */
package io.voodoo.adn.sdk.internal.service.ad

import android.app.Activity
import io.voodoo.adn.sdk.internal.core.fullscreen.FullscreenAd
import io.voodoo.adn.sdk.internal.core.shared.model.AssetType
import io.voodoo.adn.sdk.internal.core.shared.model.ClickCoordinate
import io.voodoo.adn.sdk.internal.core.shared.model.RenderState
import io.voodoo.adn.sdk.internal.domain.model.AdError
import io.voodoo.adn.sdk.internal.domain.model.AdInfo
import io.voodoo.adn.sdk.internal.domain.model.AdState
import io.voodoo.adn.sdk.internal.domain.model.toAdnAdError
import io.voodoo.adn.sdk.internal.service.analytics.SdkAnalytics
import io.voodoo.adn.sdk.internal.service.constants.Constants
import io.voodoo.adn.sdk.internal.service.controller.RequestAdController
import io.voodoo.adn.sdk.internal.service.injector.SdkInjector
import io.voodoo.adn.sdk.internal.service.injector.sdkInjectorInstance
import io.voodoo.adn.sdk.internal.service.interfaces.RequestAdCallback
import io.voodoo.adn.sdk.internal.service.manager.SdkInitializationManager
import io.voodoo.adn.sdk.internal.service.manager.SdkInitializer
import io.voodoo.adn.sdk.open.AdnAdError
import io.voodoo.adn.sdk.open.AdnAdPlacement
import io.voodoo.adn.sdk.open.AdnAdRequest
import io.voodoo.adn.sdk.open.AdnFullscreenAd
import io.voodoo.adn.sdk.open.AdnFullscreenAdListener
import java.util.concurrent.atomic.AtomicReference

internal class FullscreenAdHandler(
    private val activity: Activity,
    private val adPlacement: AdnAdPlacement,
    private val sdkInitializer: SdkInitializer = SdkInitializationManager,
    private val sdkInjector: SdkInjector = sdkInjectorInstance()
) :
    AdnFullscreenAd,
    FullscreenAd.Listener,
    RequestAdCallback {

    /**
     * Resolved lazily, so the injector is not asked for analytics until the first tracked event.
     */
    private val analytics: SdkAnalytics by lazy { sdkInjector.sdkAnalytics }
    private val adState = AtomicReference(AdState.NONE)
    /**
     * May be null; every forward uses a safe call, so without a listener events reach only
     * analytics.
     */
    private var listener: AdnFullscreenAdListener? = null
    private var adInfo: AdInfo? = null
    private var fullScreenAd: FullscreenAd? = null
    private var loadStartTime: Long? = null
    private var showStartTime: Long? = null

    override fun canShow(): Boolean {
        return adState.get() == AdState.LOADED
    }

    override fun destroy() {
        destroyAd()
    }

    override fun load(request: AdnAdRequest) {
        // Set before the pre-check, so even an immediate load error is tracked with a start time.
        loadStartTime = System.currentTimeMillis()
        val error = preCheckAdLoad(request)
        if (error != null) {
            onLoadError(error)
        } else if (adState.compareAndSet(AdState.NONE, AdState.LOADING)) {
            // Reached only when the state was NONE; while LOADING, LOADED or SHOWING the call does
            // nothing and no callback fires.
            RequestAdController(this).execute(request)
        }
    }

    override fun onAdRewarded() {
        // Rewards are forwarded only for the REWARDED placement; other placements drop them
        // silently.
        if (adPlacement != AdnAdPlacement.REWARDED) {
            return
        }

        listener?.onAdRewarded()
    }

    override fun onAdTransition(autoTransition: Boolean, assetRenderState: RenderState) {
        analytics.trackFullscreenAdTransition(
            adPlacement,
            adInfo,
            autoTransition,
            assetRenderState,
            showStartTime
        )
    }

    override fun onClick(assetType: AssetType, clickCoordinate: ClickCoordinate?) {
        listener?.onAdClicked()
        analytics.trackFullscreenAdClick(
            adPlacement, adInfo, assetType, clickCoordinate, showStartTime
        )
    }

    override fun onHide() {
        listener?.onAdClosed()
        analytics.trackFullscreenAdClose(adPlacement, adInfo, showStartTime)
        destroyAd()
    }

    override fun onImpression() {
        listener?.onAdImpression()
        analytics.trackFullscreenAdShown(adPlacement, adInfo)
    }

    override fun onLoad() {
        // Uses a plain set rather than compareAndSet, so whatever the prior state, it becomes
        // LOADED.
        adState.set(AdState.LOADED)
        listener?.onAdLoaded(this)
        analytics.trackFullscreenAdLoaded(adPlacement, adInfo, loadStartTime)
    }

    override fun onLoadError(message: String?) {
        onLoadError(AdError.LOAD_AD_ERROR, message)
    }

    override fun onLoadTimeout() {
        onLoadError(AdError.LOAD_TIMEOUT)
    }

    override fun onRequestAdFailed(error: AdError) {
        onLoadError(error)
    }

    override fun onRequestAdSuccess(data: AdInfo) {
        adInfo = data
        // Kept so that show and destroyAd can reach the renderer; this handler receives its
        // callbacks.
        fullScreenAd = FullscreenAd(activity, data, this).apply {
            load(Constants.LOAD_TIMEOUT)
        }
    }

    override fun onShow() {
        listener?.onAdShown()
    }

    override fun onShowAssetError(assetType: AssetType, message: String?) {
        // Tracked only; the listener is not told and the ad is not destroyed. A null or empty
        // message becomes the UNKNOWN_AD_ERROR description.
        analytics.trackFullscreenAdShowError(
            adPlacement,
            adInfo,
            message.takeIf { !it.isNullOrEmpty() } ?: AdError.UNKNOWN_AD_ERROR.desc,
            assetType,
            showStartTime
        )
    }

    override fun onShowError() {
        listener?.onAdShowFailed(AdnAdError.INTERNAL_ERROR)
        destroyAd()
    }

    override fun setListener(adListener: AdnFullscreenAdListener?) {
        listener = adListener
    }

    override fun show() {
        // Only the LOADED to SHOWING move succeeds, so a second show, or a show before loading,
        // does nothing.
        if (adState.compareAndSet(AdState.LOADED, AdState.SHOWING)) {
            // Read by the transition, click, show-error and close analytics to time events from
            // the start of showing.
            showStartTime = System.currentTimeMillis()
            fullScreenAd?.show()
        }
    }

    private fun destroyAd() {
        // Returning to NONE is what lets a later load pass its compareAndSet.
        adState.set(AdState.NONE)
        fullScreenAd?.destroy()
        fullScreenAd = null

        adInfo = null
        loadStartTime = null
        showStartTime = null
    }

    private fun onLoadError(adError: AdError, errorDetail: String? = null) {
        // The listener is called before destroyAd, so adInfo and loadStartTime are still set for
        // the tracking call below.
        listener?.onAdLoadFailed(adError.toAdnAdError())

        if (adError != AdError.SDK_NOT_INIT) {
            // The error is not tracked when the SDK is not initialized
            analytics.trackFullscreenAdLoadError(
                adPlacement,
                adInfo,
                errorDetail.takeIf { !it.isNullOrEmpty() } ?: adError.desc,
                loadStartTime
            )
        }

        destroyAd()
    }

    private fun preCheckAdLoad(request: AdnAdRequest): AdError? {
        // Initialization is checked first, so an uninitialized SDK reports SDK_NOT_INIT even when
        // the request is also invalid.
        if (!sdkInitializer.isInitialized()) {
            return AdError.SDK_NOT_INIT
        }

        if (!request.isValid()) {
            return AdError.BAD_AD_REQUEST
        }

        return null
    }
}
