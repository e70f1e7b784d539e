/*
 * Loads a video creative's file through the repository and plays it in a video view, passing the
 * view's click, display, error and end-of-playback events to the interactor. show plays the file
 * that load stores, so load must succeed first or show receives null. renderState moves from NONE
 * to PROGRESS, then to SUCCESS or FAIL, and destroy resets it to NONE. A recorded click decides
 * whether the end of playback may close the creative.
 */
package io.voodoo.adn.sdk.internal.core.shared.ad

import android.content.Context
import android.view.View
import androidx.lifecycle.Lifecycle
import io.voodoo.adn.sdk.internal.core.shared.model.AdRenderConfig
import io.voodoo.adn.sdk.internal.core.shared.model.AssetType
import io.voodoo.adn.sdk.internal.core.shared.model.PlaybackProgress
import io.voodoo.adn.sdk.internal.core.shared.model.RenderState
import io.voodoo.adn.sdk.internal.core.shared.model.Result
import io.voodoo.adn.sdk.internal.core.shared.model.XYCoordinate
import io.voodoo.adn.sdk.internal.core.shared.repository.AdCreativeRepository
import io.voodoo.adn.sdk.internal.core.shared.repository.adCreativeRepository
import io.voodoo.adn.sdk.internal.core.shared.ui.AdVideoView
import io.voodoo.adn.sdk.internal.core.shared.ui.AdVideoViewImpl
import io.voodoo.adn.sdk.internal.core.shared.ui.AdVideoViewListener
import java.io.File

internal class AdCreativeVideoController(
    context: Context,
    private val content: String,
    private val renderConfig: AdRenderConfig,
    private val interactor: AdCreativeInteractor,
    private val repository: AdCreativeRepository = adCreativeRepository(),
) : AdCreativeController, AdVideoViewListener {

    private var creativeClicked: Boolean = false
    /**
     * Built in the constructor, so the view exists before load runs; init then registers this
     * controller as its listener.
     */
    private val viewController: AdVideoView = AdVideoViewImpl(context)
    private var file: File? = null
    private var renderState: RenderState = RenderState.NONE

    init {
        viewController.setListener(this)
        viewController.setTag("AdVideoCreative")
        viewController.applyLayoutConfig(renderConfig)
    }

    /**
     * Without forceSkip, the end of playback always closes the creative; with forceSkip, it closes
     * only after onClicked has set creativeClicked.
     */
    private fun canAutoClose(): Boolean {
        return !renderConfig.forceSkip || creativeClicked
    }

    override fun creativeView(): View {
        return viewController.adView()
    }

    override fun destroy() {
        renderState = RenderState.NONE
        viewController.destroy()
    }

    override suspend fun load(): Result<Unit, String> {
        // Set before the suspending repository call, so renderingState reports loading while the
        // file is fetched.
        renderState = RenderState.PROGRESS
        return when (val res = repository.getCreativeFile(content)) {
            is Result.Failure -> {
                renderState = RenderState.FAIL
                Result.Failure(res.stringValue())
            }

            is Result.Success -> {
                file = res.value
                renderState = RenderState.SUCCESS
                Result.Success(Unit)
            }
        }
    }

    override fun onClicked(xyCoordinate: XYCoordinate) {
        creativeClicked = true
        interactor.onCreativeClick(AssetType.AD_CREATIVE_VIDEO, xyCoordinate)
    }

    override fun onDisplayed() {
        interactor.onCreativeDisplayed()
    }

    override fun onError(error: String) {
        interactor.onCreativeError(error)
    }

    override fun onIsPlaying(isPlaying: Boolean) {}

    override fun onMuteChange(mute: Boolean) {}

    override fun onProgress(progress: PlaybackProgress) {
        // Every other progress value is ignored, and so is Finished when canAutoClose is false.
        if (progress is PlaybackProgress.Finished && canAutoClose()) {
            interactor.onCreativeClose()
        }
    }

    override fun registerLifeCycle(lifecycle: Lifecycle) {
        viewController.registerLifeCycle(lifecycle)
    }

    override fun renderingState() = renderState

    override fun show() {
        // file stays null unless load succeeded.
        viewController.show(file)
    }
}
