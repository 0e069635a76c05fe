/*
 * Screen that creates a playlist, or edits the stored one whose id arrives as the extra "id", from
 * its form fields. The chosen type decides which fields are shown. playlist builds the playlist
 * from the fields, valid shows the validation message, save stores it and starts a full refresh,
 * and test checks the connection in the background while the screen stays open.
 */
package de.zenmera.app.ui

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import de.zenmera.app.R
import de.zenmera.app.data.ContentRepo
import de.zenmera.app.data.Playlist
import de.zenmera.app.data.PlaylistType
import de.zenmera.app.data.Store
import de.zenmera.app.data.test as testConnection
import kotlinx.coroutines.launch

/** Playlist anlegen oder bearbeiten (Extra "id"): Xtream-Zugang oder M3U-Link, optional EPG-Link. */
class EditActivity : ComponentActivity() {
    /**
     * Null means a new playlist, also when the id extra names none that the store knows.
     */
    private var editing: Playlist? = null
    /**
     * The type that is shown and saved; it is taken from the edited playlist and otherwise
     * defaults to XTREAM.
     */
    private var type = PlaylistType.XTREAM
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)
        status = findViewById(R.id.status)
        editing = intent.getStringExtra("id")?.let { Store.get(it) }
        findViewById<TextView>(R.id.title).setText(if (editing == null) R.string.new_playlist else R.string.edit_playlist)
        editing?.let { p ->
            type = p.type
            mapOf(R.id.name to p.name, R.id.server to p.server, R.id.user to p.username, R.id.pass to p.password,
                R.id.m3u to p.m3uUrl, R.id.epg to p.epgUrl).forEach { (id, v) -> findViewById<EditText>(id).setText(v) }
        }
        showType()
        findViewById<View>(R.id.typeX).setOnClickListener { type = PlaylistType.XTREAM; showType() }
        findViewById<View>(R.id.typeM).setOnClickListener { type = PlaylistType.M3U; showType() }
        findViewById<View>(R.id.save).setOnClickListener { save() }
        findViewById<View>(R.id.test).setOnClickListener { test() }
        findViewById<View>(R.id.cancel).setOnClickListener { finish() }
        findViewById<View>(R.id.name).requestFocus()
    }

    private fun showType() {
        findViewById<View>(R.id.typeX).isSelected = type == PlaylistType.XTREAM
        findViewById<View>(R.id.typeM).isSelected = type == PlaylistType.M3U
        // Only the fields of the chosen type are visible, but playlist still reads all of them, so
        // values of the hidden type are kept too.
        findViewById<View>(R.id.xFields).visibility = if (type == PlaylistType.XTREAM) View.VISIBLE else View.GONE
        findViewById<View>(R.id.m3u).visibility = if (type == PlaylistType.M3U) View.VISIBLE else View.GONE
    }

    /**
     * Reads a field trimmed; playlist uses it for every field except the password, which is kept
     * as typed.
     */
    private fun text(id: Int) = findViewById<EditText>(id).text.toString().trim()

    /** Die Eingaben als Playlist; Schalter und Filter einer bearbeiteten Playlist bleiben. */
    private fun playlist(): Playlist = (editing ?: Playlist("", "", type)).copy(
        name = text(R.id.name), type = type, server = text(R.id.server), username = text(R.id.user),
        password = findViewById<EditText>(R.id.pass).text.toString(), m3uUrl = text(R.id.m3u), epgUrl = text(R.id.epg),
    )

    /** Prüft die Pflichtfelder; die Meldung erscheint in der Statuszeile. */
    private fun valid(p: Playlist): Boolean {
        val msg = p.validate() ?: return true
        status.text = msg
        return false
    }

    private fun save() {
        val p = playlist()
        if (!valid(p)) return
        // An edited playlist keeps its id and is updated, while a new one is added.
        if (editing == null) Store.add(p) else Store.update(p)
        ContentRepo.refreshAll("Playlist gespeichert")
        finish()
    }

    private fun test() {
        val p = playlist()
        if (!valid(p)) return
        status.text = "Teste Verbindung …"
        // Runs in lifecycleScope, so the check is cancelled if the screen is destroyed before it
        // answers. The colour shows success or failure.
        lifecycleScope.launch {
            val (ok, msg) = ContentRepo.testConnection(p)
            status.text = msg
            status.setTextColor(getColor(if (ok) R.color.ok else R.color.danger))
        }
    }
}
