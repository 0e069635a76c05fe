package de.zenmera.app.ui

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import de.zenmera.app.R
import de.zenmera.app.data.ContentRepo
import de.zenmera.app.data.Entry
import de.zenmera.app.data.Http
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Fokus-Vorschau für Live-Sender: EPG sofort als Overlay einblenden,
 * den Player erst nach einer Verweildauer auf dem Sender starten.
 * Pro Instanz wird nur EIN Player angelegt und wiederverwendet.
 */
class LivePreview(
    private val act: Activity,
    private val scope: LifecycleCoroutineScope,
    root: View
) {
    private val video: PlayerView = root.findViewById(R.id.previewVideo)
    private val name: TextView = root.findViewById(R.id.previewName)
    private val now: TextView = root.findViewById(R.id.previewNow)
    private val nowTime: TextView = root.findViewById(R.id.previewNowTime)
    private val next: TextView = root.findViewById(R.id.previewNext)
    private val next2: TextView = root.findViewById(R.id.previewNext2)
    private val prog: ProgressBar = root.findViewById(R.id.previewProg)
    private val state: TextView = root.findViewById(R.id.previewState)

    private var player: ExoPlayer? = null
    private var job: Job? = null

    /** Schlüssel des aktuell gespielten Senders (null = Vorschau inaktiv). */
    var currentKey: String? = null
        private set

    /**
     * Fokus-Event auf einem Live-Sender: Pane sofort aufbauen, Player erst nach
     * [delayMs] Verweil-Dauer starten (bei erneutem Fokus wird er wieder abgebrochen).
     */
    fun focus(e: Entry, delayMs: Long = 350) {
        // Only a sender that has already started playing, with no other sender pending, is skipped.
        // `currentKey` is set in `play()`, so refocusing the same sender during the delay, or
        // returning to it while another sender waits, still rebuilds the pane and restarts the timer.
        if (e.key == currentKey && job?.isActive != true) return  // selber Sender fokussiert -> keine Neuladung
        // Cancel the previous sender's pending job so its EPG text and its `play()` cannot land
        // after this sender's.
        job?.cancel()

        name.text = e.name
        now.text = ""; nowTime.text = ""; next.text = ""; next2.text = ""
        prog.visibility = View.GONE
        state.text = "Vorschau …"
        state.visibility = View.VISIBLE

        job = scope.launch {
            val progs = ContentRepo.programmes(e, 3)
            val cur = progs.getOrNull(0)
            if (cur == null) {
                now.text = "Kein Programm verfügbar"
            } else {
                nowTime.text = "Jetzt  ${Util.time(cur.start)}–${Util.time(cur.stop)}"
                now.text = cur.title
                val nowMs = System.currentTimeMillis()
                if (cur.stop > cur.start && nowMs in cur.start..cur.stop) {
                    // Progress is scaled to 0..1000. For example, with start 0, stop 3 600 000 and
                    // now 900 000, the value is 250. The `stop > start` check rules out a division
                    // by zero.
                    prog.progress = (((nowMs - cur.start) * 1000L) / (cur.stop - cur.start)).toInt()
                    prog.visibility = View.VISIBLE
                }
            }
            next.text = progs.getOrNull(1)?.let { "${Util.time(it.start)}   ${it.title}" } ?: ""
            next2.text = progs.getOrNull(2)?.let { "${Util.time(it.start)}   ${it.title}" } ?: ""

            // `delay` is cancellable, so focusing another sender within `delayMs` cancels the job
            // before `play()` runs.
            delay(delayMs)          // Verweil-Bedingung: erst nach Ablauf wirklich spielen
            play(e)
        }
    }

    private fun play(e: Entry) {
        // The player is built on first play and reused for every later sender.
        val exo = player ?: build().also { player = it }
        currentKey = e.key
        val url = ContentRepo.playUrl(e)
        val b = MediaItem.Builder().setUri(url)
        // Set the HLS MIME type whenever ".m3u8" appears anywhere in the URL, in any case. This
        // lets HLS be chosen even when the path does not end in that extension.
        if (url.contains(".m3u8", true)) b.setMimeType(MimeTypes.APPLICATION_M3U8)
        exo.setMediaItem(b.build()); exo.prepare(); exo.playWhenReady = true
    }

    private fun build(): ExoPlayer {
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(Http.USER_AGENT).setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(12000).setReadTimeoutMs(15000)
        // Vorschau auf höchstens 1280x720 begrenzen.
        val track = DefaultTrackSelector(act).apply {
            setParameters(buildUponParameters().setMaxVideoSize(1280, 720))
        }
        val exo = ExoPlayer.Builder(act).setTrackSelector(track)
            .setMediaSourceFactory(DefaultMediaSourceFactory(act).setDataSourceFactory(http)).build()
        exo.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(s: Int) {
                // The status overlay hides only in READY and is shown in every other state.
                state.visibility = if (s == Player.STATE_READY) View.GONE else View.VISIBLE
                if (s == Player.STATE_BUFFERING) state.text = "Lädt …"
            }
            override fun onPlayerError(error: PlaybackException) {
                // An error leaves the overlay visible until the next state change.
                state.text = "Vorschau nicht verfügbar"; state.visibility = View.VISIBLE
                Log.w(ContentRepo.TAG, "Vorschau-Fehler: ${error.errorCodeName}")
            }
        })
        video.player = exo
        return exo
    }

    /** Vorschau komplett stoppen und den Player freigeben. */
    fun release() {
        // Clearing `currentKey` lets a later focus on the same sender play again. The view is
        // detached from the player before it is released.
        job?.cancel(); job = null
        currentKey = null
        video.player = null
        player?.release(); player = null
        state.text = ""; state.visibility = View.GONE
    }
}
