/*
 * Hosts a video ad built from one inflated layout: a player, a click-through overlay, a progress
 * bar and a mute button. It forwards player events to one `AdVideoViewListener`. The player calls
 * back into this view as its listener: the first frame becomes `onDisplayed`, while errors, play
 * state and progress are passed on, and progress also moves the bar. `applyLayoutConfig` sets the
 * background colour and whether the mute button and progress bar appear, and `show` starts
 * playback from a file path. `destroy` hides the view, releases the player and drops the listener,
 * so later player callbacks reach nobody.
 */
package io.voodoo.adn.sdk.internal.core.shared.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import io.voodoo.adn.R
import io.voodoo.adn.sdk.internal.core.shared.model.AdRenderConfig
import io.voodoo.adn.sdk.internal.core.shared.model.PlaybackProgress
import java.io.File

internal class AdVideoViewImpl(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs), AdVideoView, SimplifiedVideoPlayerListener {
    private var listener: AdVideoViewListener? = null

    private val clickThroughView: View
    private val videoPlayer: SimplifiedVideoPlayer
    private val playerProgressBar: ProgressBar
    private val muteButton: GenericIconButton

    override fun onPlayerRenderFirstFrame() {
        listener?.onDisplayed()
    }

    override fun onPlayerStateChange(isPlaying: Boolean) {
        listener?.onIsPlaying(isPlaying)
    }

    init {
        //Inflate and setup video view
        inflate(context, R.layout.adn__view_video, this)
        clickThroughView = findViewById(R.id.adn__videoClickThroughView)
        clickThroughView.setCoordinateClickListener { listener?.onClicked(it) }
        val player = findViewById<SimplifiedVideoPlayerImpl>(R.id.adn__videoPlayerView)
        player.setListener(this)
        videoPlayer = player
        playerProgressBar = findViewById(R.id.adn__videoProgressBar)
        // The toggle reads the player's current mute state, not the icon. `setIsMute` updates the
        // icon and the player before the listener hears the new value, which keeps all three in
        // step.
        muteButton = findViewById<GenericIconButtonImpl>(R.id.adn__videoMuteButton).apply {
            setOnClick {
                val newMuteState = !videoPlayer.isMute
                setIsMute(newMuteState)
                listener?.onMuteChange(newMuteState)
            }
        }
    }

    private fun renderMuteButton(config: AdRenderConfig) {
        if (config.canMute) {
            val muteButtonRender = config.render.muteButton
            muteButton.setVisible(true)
            alignChild(muteButton, muteButtonRender)
            muteButton.render(muteButtonRender)
        } else {
            muteButton.setVisible(false)
        }

        // This runs even when the button is hidden, so the player still starts muted or unmuted as
        // the config says.
        setIsMute(config.isMute)
    }

    private fun renderPlayerProgress(config: AdRenderConfig) {
        if (config.progressBarEnabled) {
            val progressBar = config.render.progressBar
            playerProgressBar.visibility = VISIBLE
            // `isEnabled` also serves as the flag `updateVideoProgressBar` checks, so a disabled
            // bar ignores progress updates.
            playerProgressBar.isEnabled = true
            playerProgressBar.indeterminateTintList =
                ColorStateList.valueOf(progressBar.tint)
        } else {
            playerProgressBar.visibility = GONE
            playerProgressBar.isEnabled = false
        }
    }

    private fun setIsMute(mute: Boolean) {
        if (mute) {
            muteButton.showSecondaryIcon()
        } else {
            muteButton.showPrimaryIcon()
        }
        videoPlayer.isMute = mute
    }

    private fun updateVideoProgressBar(progress: PlaybackProgress) {
        // Only `Position` progress carries times; other `PlaybackProgress` kinds leave the bar
        // unchanged.
        if (playerProgressBar.isEnabled && progress is PlaybackProgress.Position) {
            // Both values are converted with `toInt`. Example: a max of 30000 and progress of
            // 12000 show the bar 40% full.
            playerProgressBar.max = progress.totalDurationMillis.toInt()
            playerProgressBar.progress = progress.currentPositionMillis.toInt()
        }
    }

    override fun setTag(value: String) {
        clickThroughView.tag = value
    }

    override fun adView() = this

    override fun applyLayoutConfig(config: AdRenderConfig) {
        setBackgroundColor(config.render.backgroundColor)

        renderMuteButton(config)
        renderPlayerProgress(config)
    }

    override fun destroy() {
        visibility = GONE
        videoPlayer.destroy()
        listener = null
    }

    override fun onPlayerError(error: String) {
        listener?.onError(error)
    }

    override fun onPlayerProgress(progress: PlaybackProgress) {
        listener?.onProgress(progress)
        updateVideoProgressBar(progress)
    }

    override fun registerLifeCycle(lifecycle: Lifecycle) {
        videoPlayer.registerLifeCycle(lifecycle)
    }

    override fun setListener(viewListener: AdVideoViewListener) {
        listener = viewListener
    }

    override fun setVideoClickable(clickable: Boolean) {
        // `GONE` takes the overlay out of layout and touch handling, so its coordinate click
        // listener no longer fires.
        clickThroughView.visibility = if (clickable) VISIBLE else GONE
    }

    override fun show(file: File?) {
        // A null file passes a null path to the player.
        videoPlayer.play(file?.absolutePath)
        visibility = VISIBLE
    }
}
