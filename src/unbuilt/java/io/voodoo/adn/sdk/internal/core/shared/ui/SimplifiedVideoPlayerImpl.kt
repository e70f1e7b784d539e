/*
 * Wraps an ExoPlayer in a player view with the controls hidden; the player is built on the first
 * play and released on destroy. Mute and seek position are kept in fields, so calls made before
 * play apply once the player exists. shouldPlayVideo gates resume: play sets it, and the end of
 * the media or disposal clears it, so lifecycle resumes restart only wanted playback. While
 * playing, a job reports the position to the listener every 500 ms, and keepScreenOn follows the
 * playing state.
 */
package io.voodoo.adn.sdk.internal.core.shared.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.lifecycle.Lifecycle
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.safedk.android.analytics.brandsafety.DetectTouchUtils
import io.voodoo.adn.sdk.internal.core.shared.model.PlaybackProgress
import io.voodoo.adn.sdk.internal.core.shared.utils.LifecycleHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@SuppressLint("ViewConstructor")
internal class SimplifiedVideoPlayerImpl(
    context: Context,
    attributeSet: AttributeSet?
) : StyledPlayerView(context, attributeSet),
    SimplifiedVideoPlayer {

    /**
     * Main-thread scope for the progress job; destroy cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private var exoPlayer: ExoPlayer? = null

    private var shouldPlayVideo = false

    private var isMute = false
    private var savedSeekToPositionMillis = 0L

    private var listener: SimplifiedVideoPlayerListener? = null

    private val exoPlayerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            super.onIsPlayingChanged(isPlaying)
            onPlayingStateChange(isPlaying)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            super.onPlaybackStateChanged(playbackState)
            if (playbackState == Player.STATE_ENDED) {
                // Reports Finished with the duration, or 1 if the player is gone. It then clears
                // shouldPlayVideo and zeroes the saved seek, so a lifecycle resume won't restart
                // the video.
                onPlaybackProgress(PlaybackProgress.Finished(exoPlayer?.duration ?: 1L))
                resetPlaybackState()
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            super.onPlayerError(error)
            listener?.onPlayerError(
                "VideoError: ${error.errorCodeName}"
            )
        }

        override fun onRenderedFirstFrame() {
            super.onRenderedFirstFrame()
            listener?.onPlayerRenderFirstFrame()
        }
    }

    private var playbackProgressJob: Job? = null

    private var lifecycleHandler: LifecycleHandler? = null

    override fun registerLifeCycle(lifecycle: Lifecycle) {
        // The handler is created only once; lifecycles passed in later calls are ignored.
        if (lifecycleHandler == null) {
            lifecycleHandler = LifecycleHandler(
                lifeCycle = lifecycle,
                onAppPauseDo = { pause() },
                onAppResumeDo = { if (shouldPlayVideo) resume() }
            )
        }
    }

    override fun play(uriSource: String?) {
        // Only the first call builds the player and loads a source; a uriSource passed in later
        // calls is ignored.
        if (exoPlayer == null) {
            exoPlayer = ExoPlayer.Builder(context)
                .setPauseAtEndOfMediaItems(true)
                .build()
                .apply {
                    // Stops the player from starting by itself once prepared; playback begins only
                    // through the resume call below.
                    playWhenReady = false
                    addListener(exoPlayerListener)
                    // Mute and seek calls made before the player existed apply to it now.
                    setMute(isMute)
                    setUriSource(uriSource)
                    seekTo(savedSeekToPositionMillis)
                }

            // Hides the built-in controls before the player is attached to this view.
            useController = false
            player = exoPlayer
        }

        shouldPlayVideo = true
        resume()
    }

    override fun resume() {
        // Returns early unless play has been requested and not yet cleared by the end of the media
        // or by disposal.
        if (!shouldPlayVideo) return

        onResume()
        exoPlayer?.play()
    }

    override fun pause() {
        onPause()
        exoPlayer?.pause()
    }

    override fun destroy() {
        scope.cancel()
        lifecycleHandler?.destroy()
        lifecycleHandler = null

        playbackProgressJob?.cancel()

        disposeExoPlayer()

        listener = null
    }

    override fun isMute(): Boolean = isMute

    override fun setMute(value: Boolean) {
        isMute = value
        exoPlayer?.setMute(value)
    }

    override fun seekTo(positionMillis: Long) {
        // Kept so the position still applies when the player is built later in play.
        savedSeekToPositionMillis = positionMillis
        exoPlayer?.seekTo(positionMillis)
    }

    override fun setListener(playerListener: SimplifiedVideoPlayerListener) {
        listener = playerListener
    }

    private fun ExoPlayer.setUriSource(uriSource: String?) {
        if (uriSource == null) {
            return
        }

        try {
            setMediaItem(MediaItem.fromUri(uriSource))
            prepare()
        } catch (exception: Exception) {
            // A bad URI is reported to the listener instead of thrown, and the player is left
            // without a prepared source.
            listener?.onPlayerError("Video Uri error")
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Passes each touch to DetectTouchUtils.viewOnTouch before normal dispatch.
        DetectTouchUtils.viewOnTouch("com.google.android.exoplayer", this, ev)
        return super.dispatchTouchEvent(ev)
    }

    private fun onPlaybackProgress(progress: PlaybackProgress) {
        listener?.onPlayerProgress(progress)
    }

    private fun onPlayingStateChange(isPlaying: Boolean) {
        // Position reports run only while the player is playing.
        if (isPlaying) startPlaybackProgressJob()
        else playbackProgressJob?.cancel()

        listener?.onPlayerStateChange(isPlaying)
        keepScreenOn = isPlaying
    }

    private fun startPlaybackProgressJob() {
        // Cancelling the old job first keeps at most one reporter running.
        playbackProgressJob?.cancel()
        playbackProgressJob = scope.launch {
            // The first report comes 500 ms after playback starts, then one every 500 ms; ticks
            // while the player is null send nothing.
            delay(500)
            while (true) {
                exoPlayer?.let {
                    onPlaybackProgress(
                        PlaybackProgress.Position(
                            currentTimeMillis = it.currentPosition,
                            durationTimeMillis = it.duration
                        )
                    )
                }
                delay(500)
            }
        }
    }

    private fun disposeExoPlayer() {
        // Errors during release are swallowed so destroy can still clear the listener.
        runCatching {
            onPause()
            // Detaches the player from the view before the player is released.
            player = null
            exoPlayer?.removeListener(exoPlayerListener)
            exoPlayer?.release()
            exoPlayer = null

            shouldPlayVideo = false
        }
    }

    private fun ExoPlayer.isMute(): Boolean = volume == 0f

    private fun ExoPlayer.setMute(value: Boolean) {
        // Mute sets the volume to 0 and unmute to full volume, so a volume set in between is not
        // restored.
        volume = if (value) 0f else 1f
    }

    private fun resetPlaybackState() {
        shouldPlayVideo = false
        savedSeekToPositionMillis = 0L
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
