/*
 * Lists all stored playlists with their enabled mark and opens a per-row action menu for editing,
 * enabling or disabling, categories and deletion. render rebuilds the rows from the store; it runs
 * on start and through the store listener while the screen is started. The screen also shows the
 * current PIN and, when Util.webUrl gives an address, that address with a QR code.
 */
package de.zenmera.app.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.zenmera.app.R
import de.zenmera.app.data.ItemKind
import de.zenmera.app.data.Playlist
import de.zenmera.app.data.PlaylistType
import de.zenmera.app.data.Store

/** Playlisten verwalten: Liste mit An/Aus, Aktionen je Playlist, Web-Adresse als QR-Code und PIN. */
class PlaylistsActivity : ComponentActivity() {
    private lateinit var adapter: RowAdapter
    /**
     * Kept in the same order as the adapter rows, so a row index picks the matching playlist in
     * actions.
     */
    private var playlists: List<Playlist> = emptyList()
    private val listener: () -> Unit = { render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlists)
        // Click and long press both open the action menu.
        adapter = RowAdapter({ i, _ -> actions(i) }, onLong = { i, _ -> actions(i) })
        findViewById<RecyclerView>(R.id.list).apply { layoutManager = LinearLayoutManager(this@PlaylistsActivity); adapter = this@PlaylistsActivity.adapter }
        findViewById<TextView>(R.id.add).setOnClickListener { startActivity(Intent(this, EditActivity::class.java)) }
        // The new PIN appears once render runs again.
        findViewById<TextView>(R.id.newPin).setOnClickListener { Store.regeneratePin() }
        val url = Util.webUrl()
        findViewById<TextView>(R.id.url).text = url ?: "keine Netzwerkverbindung"
        // The QR code is drawn only when an address exists.
        if (url != null) findViewById<ImageView>(R.id.qr).setImageBitmap(Util.qr(url, 320))
        findViewById<TextView>(R.id.add).requestFocus()
    }

    override fun onStart() {
        super.onStart()
        Store.addListener(listener)
        render()
    }

    override fun onStop() {
        super.onStop()
        Store.removeListener(listener)
    }

    private fun render() {
        playlists = Store.playlists()
        adapter.items = playlists.map {
            val where = if (it.type == PlaylistType.XTREAM) "Xtream · ${it.server}" else "M3U · ${it.m3uUrl}"
            // The mark and its colour follow the enabled flag.
            Row(it.id, it.name, where, if (it.enabled) "✓" else "✗", markColor = getColor(if (it.enabled) R.color.ok else R.color.danger))
        }
        findViewById<TextView>(R.id.pin).text = "PIN ${Store.pin}"
        findViewById<TextView>(R.id.info).text = if (playlists.isEmpty()) getString(R.string.no_playlist)
        else "${playlists.count { it.enabled }} von ${playlists.size} aktiv · OK = Aktionen"
    }

    private fun actions(i: Int) {
        // getOrNull ignores a row index that no longer exists.
        val p = playlists.getOrNull(i) ?: return
        val items = arrayOf(getString(R.string.edit), if (p.enabled) "Deaktivieren" else getString(R.string.activate),
            "Kategorien", getString(R.string.delete))
        AlertDialog.Builder(this).setTitle(p.name).setItems(items) { _, which ->
            when (which) {
                0 -> startActivity(Intent(this, EditActivity::class.java).putExtra("id", p.id))
                1 -> Store.setEnabled(p.id, !p.enabled)
                2 -> startActivity(Intent(this, CategoriesActivity::class.java).putExtra("id", p.id).putExtra("kind", ItemKind.LIVE.name))
                else -> AlertDialog.Builder(this).setMessage(getString(R.string.delete_confirm, p.name))
                    .setPositiveButton(R.string.delete) { _, _ -> Store.delete(p.id) }
                    .setNegativeButton(R.string.cancel, null).show()
            }
        }.show()
    }
}
