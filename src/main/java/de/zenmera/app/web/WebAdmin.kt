/*
 * HTTP server on port 8080 that serves the admin page and a small JSON API over the same store the
 * screens use. serve reads the body, hands out the page without a PIN, checks the PIN for
 * everything else and passes the path to api. api dispatches on path and method, and save
 * validates, stores and triggers a refresh. The companion starts one server per process.
 */
package de.zenmera.app.web

import android.content.Context
import android.util.Log
import de.zenmera.app.data.ContentRepo
import de.zenmera.app.data.Playlist
import de.zenmera.app.data.Store
import de.zenmera.app.data.Tags
import fi.iki.elonen.NanoHTTPD
import java.io.DataInputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * Web-Verwaltung auf Port 8080: dieselben Playlisten, Kategorien und Tags im Browser. Jede Anfrage
 * außer der Seite selbst braucht die PIN (Kopfzeile X-Pin oder Parameter pin).
 */
class WebAdmin(private val ctx: Context) : NanoHTTPD(PORT) {

    override fun serve(s: IHTTPSession): Response = try {
        // Den Rumpf immer ganz lesen: ein ungelesener Rest verdirbt die nächste Anfrage derselben Verbindung.
        val raw = ByteArray(s.headers["content-length"]?.toIntOrNull() ?: 0).also { DataInputStream(s.inputStream).readFully(it) }
        if (s.uri == "/") newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8",
            ctx.assets.open("admin.html").use { it.readBytes().toString(Charsets.UTF_8) })
        else if ((s.headers["x-pin"] ?: s.parameters["pin"]?.firstOrNull()) != Store.pin) text(Response.Status.FORBIDDEN, "PIN falsch")
        else api(s, s.uri.trim('/').split('/').drop(1), raw)
    } catch (e: Exception) {
        // Only the exception class is logged, and the client gets the message as a 500 answer.
        Log.w(ContentRepo.TAG, "Web-Verwaltung: ${e.javaClass.simpleName}")
        text(Response.Status.INTERNAL_ERROR, e.message ?: e.javaClass.simpleName)
    }

    /** Pfade unter /api: playlists[/ID[/enabled|/categories]] und tags. */
    private fun api(s: IHTTPSession, path: List<String>, raw: ByteArray): Response {
        val m = s.method
        // Lazy, so branches that need no body never parse it; a blank body counts as an empty
        // object.
        val body by lazy { JSONObject(raw.toString(Charsets.UTF_8).ifBlank { "{}" }) }
        val id = path.getOrNull(1)
        return when {
            path == listOf("tags") && m == Method.GET -> json(Tags.toJson(Store.customTags()))
            path == listOf("tags") && m == Method.PUT -> {
                val a = body.getJSONArray("custom")
                Store.setCustomTags((0 until a.length()).map { a.getString(it) })
                json(Tags.toJson(Store.customTags()))
            }
            path.firstOrNull() != "playlists" -> text(Response.Status.NOT_FOUND, "Unbekannt")
            id == null && m == Method.GET -> json(JSONArray(Store.playlists().map { it.toJson() }))
            // Create and update are matched before the existence check, so a PUT to an unknown id
            // reaches save. save then adds rather than updates when the store has no playlist with
            // the parsed id.
            m == Method.POST && path.size <= 2 || m == Method.PUT && path.size == 2 -> save(Playlist.fromJson(body, id))
            // Every later branch needs an existing playlist, which lets them assert that id is
            // non-null.
            Store.get(id ?: "") == null -> text(Response.Status.NOT_FOUND, "Playlist nicht gefunden")
            path.size == 2 && m == Method.DELETE -> json(JSONObject().put("ok", Store.delete(id!!)))
            path.getOrNull(2) == "enabled" -> json(JSONObject().put("ok", Store.setEnabled(id!!, body.getBoolean("enabled"))))
            path.getOrNull(2) == "categories" && m == Method.GET -> {
                // runBlocking holds the request thread until the category states are loaded.
                val (states, errors) = runBlocking { ContentRepo.categoryStates(Store.get(id!!)!!) }
                json(JSONObject().put("errors", JSONArray(errors)).put("categories", JSONArray(states.map {
                    JSONObject().put("key", it.key).put("kind", it.kind.name).put("name", it.name)
                        .put("disabled", it.disabled).put("count", it.count)
                })))
            }
            path.getOrNull(2) == "categories" && m == Method.PUT -> {
                val a = body.getJSONArray("disabled")
                json(JSONObject().put("ok", Store.setDisabledCategories(id!!, (0 until a.length()).mapTo(HashSet()) { a.getString(it) })))
            }
            path.getOrNull(2) == "categories" ->
                json(JSONObject().put("ok", Store.setCategoryDisabled(id!!, body.getString("key"), body.getBoolean("disabled"))))
            else -> text(Response.Status.NOT_FOUND, "Unbekannt")
        }
    }

    /** Neu anlegen oder ändern; eine gespeicherte Änderung startet die Aktualisierung. */
    private fun save(p: Playlist): Response {
        // A validation message is returned as a 400 answer, and nothing is stored.
        p.validate()?.let { return text(Response.Status.BAD_REQUEST, it) }
        // An existing id is updated and the given playlist is returned; otherwise the result of
        // Store.add is returned.
        val saved = if (Store.get(p.id) != null) p.also { Store.update(it) } else Store.add(p)
        ContentRepo.refreshAll("Web-Verwaltung")
        return json(saved.toJson())
    }

    private fun json(o: Any) = newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", o.toString())
    private fun text(st: Response.Status, msg: String) = newFixedLengthResponse(st, "text/plain; charset=utf-8", msg)

    companion object {
        const val PORT = 8080
        private var running: WebAdmin? = null

        /** Startet den Server einmal je Prozess. */
        @Synchronized
        fun start(ctx: Context) {
            if (running != null) return
            // The application context keeps the server from holding an activity. A failed start is
            // logged and leaves running null, so a later call tries again.
            running = runCatching { WebAdmin(ctx.applicationContext).apply { start() } }
                .onFailure { Log.w(ContentRepo.TAG, "Web-Verwaltung nicht gestartet: ${it.message}") }.getOrNull()
        }
    }
}
