/*
 * Builds the home screen: two rows of tiles that open browsing by content kind, the favorites,
 * recent and search lists, or the playlist manager. While the activity is visible it keeps three
 * things running. A Store listener redraws the status and footer lines, a main-thread handler
 * redraws the clock, and the refresh indicator stays attached. onStart sets all three up and
 * onStop removes them in the same order.
 */
package de.zenmera.app.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import de.zenmera.app.R
import de.zenmera.app.data.ItemKind
import de.zenmera.app.data.Store
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : ComponentActivity() {
    private lateinit var clock: TextView
    private lateinit var status: TextView
    private lateinit var footer: TextView
    private lateinit var indicator: RefreshIndicator
    private var playlistTile: LinearLayout? = null
    /**
     * Bound to the main looper, so the clock tick runs on the UI thread and may touch views
     * directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept as a field so that removeListener in onStop gets the same lambda instance that
     * addListener registered in onStart.
     */
    private val listener: () -> Unit = { refresh() }

    // Uhr alle 20 s aktualisieren, nur solange die Activity sichtbar ist.
    private val tick = object : Runnable {
        override fun run() {
            clock.text = SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date())
            // The runnable reposts itself. It keeps running until onStop removes it with
            // removeCallbacks.
            handler.postDelayed(this, 20_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        clock = findViewById(R.id.clock)
        status = findViewById(R.id.status)
        footer = findViewById(R.id.footer)
        // Markenname mit Akzentfarbe "IPTV".
        findViewById<TextView>(R.id.brand).text = android.text.SpannableStringBuilder("ZenmeRa").apply {
            // Characters 3..7 of "ZenmeRa" are "IPTV". The end index is exclusive.
            setSpan(android.text.style.ForegroundColorSpan(getColor(R.color.accent)), 3, 7, 0)
        }
        indicator = RefreshIndicator(this)

        val row1 = findViewById<LinearLayout>(R.id.row1)
        val row2 = findViewById<LinearLayout>(R.id.row2)

        // Initial focus goes to the live tile so that D-pad navigation starts there.
        tile(row1, R.drawable.ic_live, R.string.live, "Sender & Programm") { browse(ItemKind.LIVE) }.requestFocus()
        tile(row1, R.drawable.ic_movie, R.string.movies, "Filme auf Abruf") { browse(ItemKind.MOVIE) }
        tile(row1, R.drawable.ic_series, R.string.series, "Staffeln & Folgen") { browse(ItemKind.SERIES) }

        tile(row2, R.drawable.ic_star, R.string.favorites, null) { list("fav") }
        tile(row2, R.drawable.ic_history, R.string.recent, null) { list("recent") }
        tile(row2, R.drawable.ic_search, R.string.search, null) { list("search") }
        // The playlist tile is kept so that refresh can move focus to it when no playlist exists.
        playlistTile = tile(row2, R.drawable.ic_playlist, R.string.playlists, null) {
            startActivity(Intent(this, PlaylistsActivity::class.java))
        }
    }

    /* ---- Dashboard-Kachel (Icon + Label + optional Untertitel) ---- */
    private fun tile(parent: LinearLayout, iconRes: Int, labelRes: Int, hint: String?, action: () -> Unit): LinearLayout {
        val v = LayoutInflater.from(this).inflate(R.layout.tile, parent, false) as LinearLayout
        // Compact styling is chosen by the parent row's id, not by a parameter.
        val small = parent.id == R.id.row2   // Untertitel-lose Kompakt-Kacheln der 2. Reihe
        v.findViewById<ImageView>(R.id.icon).apply {
            setImageResource(iconRes)
            if (small) { // kleineres Symbol
                // 40 dp is converted to pixels. At density 2.0 this gives 80 px.
                val s = (40 * resources.displayMetrics.density).toInt()
                val lp = layoutParams
                lp.width = s; lp.height = s
                layoutParams = lp
            }
        }
        // Kompakt-Kacheln: Padding und Abstand zum Label verkleinern.
        if (small) {
            // These 8s are raw pixels, unlike the density-scaled icon size and label margin.
            v.setPadding(v.paddingLeft, 8, v.paddingRight, 8)
        }
        v.findViewById<TextView>(R.id.label).apply {
            setText(labelRes)
            if (small) {
                textSize = 18f
                (layoutParams as LinearLayout.LayoutParams).topMargin = (6 * resources.displayMetrics.density).toInt()
            }
        }
        // The hint appears only when it is non-null and the tile is not compact. Otherwise it is
        // emptied and removed from layout.
        v.findViewById<TextView>(R.id.hint).apply { text = hint ?: ""; visibility = if (hint != null && !small) View.VISIBLE else View.GONE }
        v.setOnClickListener { action() }
        Util.zoomOnFocus(v)
        parent.addView(v)
        return v
    }

    /**
     * The kind travels as the enum's name string in the "kind" extra.
     */
    private fun browse(kind: ItemKind) =
        startActivity(Intent(this, BrowseActivity::class.java).putExtra("kind", kind.name))

    private fun list(mode: String) =
        startActivity(Intent(this, EntryListActivity::class.java).putExtra("mode", mode))

    private fun refresh() {
        val lists = Store.playlists()
        // With three playlists, two of them enabled, the status reads "2 von 3 Playlist(s) aktiv".
        val active = lists.count { it.enabled }
        status.text = if (lists.isEmpty()) "Keine Playlist"
        else "$active von ${lists.size} Playlist(s) aktiv"
        // A null URL shows the "keine Netzwerkverbindung" text instead.
        val web = Util.webUrl()
        val webLine = "Web-Verwaltung: ${web ?: "keine Netzwerkverbindung"}  ·  PIN ${Store.pin}"
        footer.text = if (lists.isEmpty())
            getString(R.string.no_playlist) + "\n" + webLine else webLine
        // Ohne Playlist den Fokus auf die Playlist-Kachel legen.
        if (lists.isEmpty() && currentFocus == null) playlistTile?.requestFocus()
    }

    override fun onStart() {
        super.onStart()
        Store.addListener(listener)
        // Runs once on start, because Store changes made while the activity was stopped were not
        // heard.
        refresh()
        // post runs the tick at once, so the clock is filled before the first 20 s delay.
        handler.post(tick)
        indicator.attach()
    }

    override fun onStop() {
        super.onStop()
        Store.removeListener(listener)
        handler.removeCallbacks(tick)
        indicator.detach()
    }
}
