/*
 * Plays the entry at the shared queue position full-screen with Media3 ExoPlayer, reading
 * PlayQueue.items and PlayQueue.index on every access, so zapping only moves the index and calls
 * start again. start records the entry as recent, builds its URL through ContentRepo.playUrl and
 * passes it to play, then shows an info overlay that hides itself after five seconds. For live
 * entries the overlay's now/next lines are filled in later by a coroutine. The player listener
 * retries a failing live ".ts" URL once as ".m3u8" before showing the error text, and lifecycle
 * callbacks pause, resume and release the player.
 */
package de.zenmera.app.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.ui.PlayerView

import de.zenmera.app.R
import de.zenmera.app.data.ContentRepo
import de.zenmera.app.data.Entry
import de.zenmera.app.data.Http
import de.zenmera.app.data.ItemKind
import de.zenmera.app.data.Store

import kotlinx.coroutines.launch

class PlayerActivity : ComponentActivity() {

    /**
     * These are getters, not stored values, so current and isLive always follow the queue index at
     * the moment of the call, including inside the listener and the coroutine.
     */
    private val items get() = PlayQueue.items
    internal val current get() = items.getOrNull(PlayQueue.index)
    private val isLive get() = current?.kind == ItemKind.LIVE

    private lateinit var view: PlayerView
    private lateinit var overlay: View
    private lateinit var error: TextView
    private var player: ExoPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    private val hideOverlay = Runnable { overlay.visibility = View.GONE }
    /**
     * Guards the one-time ".ts" to ".m3u8" retry in onPlayerError; start clears it, so each newly
     * selected entry gets its own retry.
     */
    private var triedFallback = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.Theme_ZenmeRa_Player)
        setContentView(R.layout.activity_player)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        view = findViewById(R.id.playerView)
        overlay = findViewById(R.id.overlay)
        error = findViewById(R.id.error)
        // Finishes before any player is built when the index points past the list, for example an
        // empty queue with index 0; onDestroy copes because player stays null.
        if (current == null) return finish()

        // User agent, redirects across protocols and the 15 s connect and 20 s read timeouts apply
        // to every media request made through the media source factory below.
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(Http.USER_AGENT)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(20_000)

        val exo = ExoPlayer.Builder(this)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(this).setDataSourceFactory(http)
            )
            .build().also { p ->
                p.addListener(object : Player.Listener {
                    override fun onPlayerError(e: PlaybackException) {
                        val c = current ?: return
                        Log.w(ContentRepo.TAG, "Wiedergabe-Fehler ${c.kind} '${c.name}': ${e.errorCodeName}")
                        val url = ContentRepo.playUrl(c)
                        // .ts nicht lesbar -> einmal .m3u8
                        if (!triedFallback && c.kind == ItemKind.LIVE && url.endsWith(".ts")) {
                            triedFallback = true
                            play(url.removeSuffix(".ts") + ".m3u8")
                            return
                        }
                        error.visibility = View.VISIBLE
                        error.text = getString(R.string.play_error) + "\n" + e.errorCodeName +
                            if (isLive) "\n\n▲▼ anderer Sender · Zurück = Liste" else ""
                    }

                    override fun onPlaybackStateChanged(state: Int) {
                        if (state == Player.STATE_READY) {
                            error.visibility = View.GONE
                            // A null video format means no video track is selected yet, which is
                            // logged as such.
                            val f = player?.videoFormat
                            val fmt = if (f == null) "(kein Video-Format)"
                                      else "${f.width}x${f.height} ${f.sampleMimeType}"
                            Log.i(ContentRepo.TAG, "Wiedergabe läuft: ${current?.kind} '${current?.name}' $fmt")
                        }
                    }
                })
            }
        player = exo
        view.player = exo
        // Live streams get no playback controls, so the D-pad keys stay free for zapping and the
        // overlay in dispatchKeyEvent.
        view.useController = !isLive
        view.controllerShowTimeoutMs = 3500
        start()
    }

    /**
     * Runs from onCreate and after every zap.
     */
    private fun start() {
        val c = current ?: return
        triedFallback = false
        error.visibility = View.GONE
        Store.addRecent(c)
        play(ContentRepo.playUrl(c))
        showInfo()
    }

    private fun play(url: String) {
        // URLs containing ".m3u8" anywhere, in any case, are marked as HLS; other URLs get no mime
        // type and the factory determines the format itself.
        val m3u = url.contains(".m3u8", ignoreCase = true)
        val mi = MediaItem.Builder().setUri(url)
        if (m3u) mi.setMimeType(MimeTypes.APPLICATION_M3U8)
        player?.apply {
            setMediaItem(mi.build())
            prepare()
            playWhenReady = true
        }
    }

    private fun showInfo() {
        val c = current ?: return
        // Live entries show their 1-based queue position, so index 0 puts "1  " before the name.
        val prefix = if (isLive) "${PlayQueue.index + 1}  " else ""
        findViewById<TextView>(R.id.oName).text = prefix + c.name
        val now = findViewById<TextView>(R.id.oNow)
        val next = findViewById<TextView>(R.id.oNext)
        now.text = ""; next.text = ""
        findViewById<TextView>(R.id.oHint).text =
            if (isLive) "▲▼ Sender wechseln · OK Info · Menü = Favorit" else "Menü = Favorit"
        overlay.visibility = View.VISIBLE
        // Removing the pending hide first restarts the timer, so the overlay stays up for 5 s
        // after the last showInfo call.
        handler.removeCallbacks(hideOverlay)
        handler.postDelayed(hideOverlay, 5000)

        if (isLive) {
            lifecycleScope.launch {
                val ps = ContentRepo.nowNext(c)
                // The user may have zapped while nowNext was suspended; comparing keys drops
                // results for an entry that is no longer current, so stale programme lines never
                // appear.
                if (current?.key != c.key) return@launch
                ps.getOrNull(0)?.let {
                    now.text = "Jetzt  ${Util.time(it.start)}–${Util.time(it.stop)}  ${it.title}"
                }
                ps.getOrNull(1)?.let {
                    next.text = "Danach ${Util.time(it.start)}  ${it.title}"
                }
            }
        }
    }

    private fun zap(delta: Int) {
        // With fewer than two entries there is nothing to zap to, and the current stream keeps
        // playing without a restart.
        if (items.size < 2) return
        // Adding items.size before the modulo keeps the index non-negative when stepping back:
        // with 5 items, index 0 and delta -1 gives (0 - 1 + 5) % 5 = 4, and index 4 with delta 1
        // gives 10 % 5 = 0.
        PlayQueue.index = ((PlayQueue.index + delta) + items.size) % items.size
        start()
    }

    /**
     * Only key-down events are handled, and returning true consumes the key. Menu and channel keys
     * work for every entry, while D-pad up and down zap and the other D-pad and enter keys show
     * the overlay only for live entries.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_MENU -> { current?.let { Nav.toggleFav(this, it) }; return true }
                KeyEvent.KEYCODE_CHANNEL_UP -> { zap(1); return true }
                KeyEvent.KEYCODE_CHANNEL_DOWN -> { zap(-1); return true }
            }
            if (isLive) when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> { zap(-1); return true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { zap(1); return true }
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> { showInfo(); return true }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onStop() {
        super.onStop()
        // Pausing in onStop and resuming in onStart keeps the prepared media item, so playback
        // continues where it stopped when the activity becomes visible again.
        player?.pause()
    }

    override fun onStart() {
        super.onStart()
        player?.play()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the pending overlay hide so it cannot run after destruction; player is nulled so
        // the later null-safe calls do nothing.
        handler.removeCallbacksAndMessages(null)
        player?.release()
        player = null
    }
}
