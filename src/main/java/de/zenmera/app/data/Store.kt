/*
 * Keeps playlists, favorite entries, recently viewed entries, category favorites, user tags and a
 * four-digit pin in memory and mirrors them into one JSON file in the app's files directory. init
 * must run first, since it sets the file and loads the state. Every mutator is synchronized,
 * changes the lists and then calls changed, which rewrites the whole file and posts listener
 * callbacks to the main thread. Readers return copies or filtered lists, so callers never hold the
 * internal collections.
 */
package de.zenmera.app.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistiert alle Playlisten, Favoriten und Zuletzt-angesehen
 * in einer JSON-Datei.
 */
object Store {
    /**
     * Set only in init; any save before init fails because the file is not yet assigned.
     */
    private lateinit var file: File
    private val playlists = ArrayList<Playlist>()
    private val favorites = ArrayList<Entry>()
    private val recents = ArrayList<Entry>()
    private const val MAX_RECENT = 40
    /** Frei definierbare Kategorien-Namen vom Nutzer. */
    private val customTags = ArrayList<String>()
    /** Kategorie-"Favoriten": "playlistId|categoryKey". */
    private val favCategories = LinkedHashSet<String>()

    /** PIN (4-stellig). */
    @Volatile var pin: String = ""
        private set

    /**
     * A copy-on-write list lets listeners be added or removed from any thread while the main
     * thread iterates over them.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    @Synchronized
    fun init(ctx: Context) {
        file = File(ctx.filesDir, "zenmera.json")
        // Stays true when no file exists yet, so a fresh install saves its new pin at once.
        var read = true
        if (file.exists()) {
            // If reading or parsing fails, the file is left as it is: a new pin is then created
            // below, but not saved over it.
            read = runCatching {
                val o = JSONObject(file.readText())
                load(o)
            }.isSuccess
        }
        // A blank pin means either a new file or a stored object without "pin", since load reads a
        // missing key as an empty string.
        if (pin.isBlank()) {
            pin = newPin()
            if (read) save()
        }
    }

    private fun load(o: JSONObject) {
        // The file's contents replace the current state instead of being merged into it.
        playlists.clear(); favorites.clear(); recents.clear()
        o.optJSONArray("playlists")?.let { a ->
            // A malformed record is skipped on its own, as in readEntries.
            for (i in 0 until a.length()) runCatching { playlists += Playlist.fromJson(a.getJSONObject(i)) }
        }
        pin = o.optString("pin")
        readEntries(o, "favorites", favorites)
        readEntries(o, "recents", recents)
        favCategories.clear()
        o.optJSONArray("favCategories")?.let { a ->
            for (i in 0 until a.length()) favCategories += a.getString(i)
        }
        customTags.clear()
        o.optJSONArray("customTags")?.let { a ->
            for (i in 0 until a.length()) customTags += a.getString(i)
        }
    }

    private fun readEntries(obj: JSONObject, key: String, into: MutableList<Entry>) {
        obj.optJSONArray(key)?.let { a ->
            for (i in 0 until a.length()) {
                // A record that Entry.fromJson rejects is dropped, and the rest of the array still
                // loads.
                runCatching { into += Entry.fromJson(a.getJSONObject(i)) }
            }
        }
    }

    /**
     * The whole state is serialized on each change, so the file always holds one complete
     * snapshot.
     */
    @Synchronized
    private fun save() {
        val o = JSONObject()
        o.put("playlists", JSONArray().also { a -> playlists.forEach { a.put(it.toJson()) } })
        o.put("pin", pin)
        o.put("favorites", JSONArray().also { a -> favorites.forEach { a.put(it.toJson()) } })
        o.put("recents", JSONArray().also { a -> recents.forEach { a.put(it.toJson()) } })
        o.put("customTags", JSONArray(customTags))
        o.put("favCategories", JSONArray(favCategories.toList()))
        // atomar: erst tmp schreiben, dann umbenennen
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(o.toString())
        // If renaming fails, the JSON is written straight into the target file and the temporary
        // file is removed.
        if (!tmp.renameTo(file)) {
            file.writeText(o.toString()); tmp.delete()
        }
    }

    private fun changed() {
        // Runs under the caller's lock, so the file is written before the mutator returns;
        // listeners only run later on the main thread.
        save()
        // Each listener runs in its own runCatching, so one that throws does not stop the others.
        main.post { listeners.forEach { runCatching { it() } } }
    }

    /** Listener werden bei Änderungen (von beliebigem Thread) im Hauptthread gerufen. */
    fun addListener(l: () -> Unit) { listeners += l }
    fun removeListener(l: () -> Unit) { listeners -= l }

    /**
     * nextInt(9000) yields 0 to 8999, so the pin ranges from 1000 to 9999, for example 0 becomes
     * "1000".
     */
    private fun newPin(): String = (1000 + SecureRandom().nextInt(9000)).toString()

    @Synchronized
    fun regeneratePin(): String {
        pin = newPin(); changed(); return pin
    }

    // --- Playlists ---
    @Synchronized fun playlists(): List<Playlist> = playlists.toList()
    @Synchronized fun enabledPlaylists(): List<Playlist> = playlists.filter { it.enabled }
    @Synchronized fun get(id: String): Playlist? = playlists.firstOrNull { it.id == id }

    @Synchronized
    fun add(p: Playlist): Playlist {
        // A blank or already used id is replaced by a random UUID, so two adds of a playlist with
        // id "a" give "a" and then a UUID; callers should use the returned playlist.
        val np = if (p.id.isBlank() || playlists.any { it.id == p.id })
            p.copy(id = UUID.randomUUID().toString()) else p
        playlists += np; changed(); return np
    }

    @Synchronized
    fun update(p: Playlist): Boolean {
        val i = playlists.indexOfFirst { it.id == p.id }
        if (i < 0) return false
        playlists[i] = p; changed(); return true
    }

    @Synchronized
    fun delete(id: String): Boolean {
        // Deleting a playlist also removes its favorites, its recents and every category favorite
        // stored as "id|key".
        val removed = playlists.removeAll { it.id == id }
        if (!removed) return false
        favorites.removeAll { it.playlistId == id }
        recents.removeAll { it.playlistId == id }
        favCategories.removeAll { it.startsWith("$id|") }
        changed(); return true
    }

    @Synchronized
    fun setEnabled(id: String, enabled: Boolean): Boolean {
        // The lock is reentrant, so calling get and update from here does not block.
        val p = get(id) ?: return false
        return update(p.copy(enabled = enabled))
    }

    @Synchronized
    fun setCategoryDisabled(id: String, key: String, disabled: Boolean): Boolean {
        val p = get(id) ?: return false
        val set = p.disabledCategories.toMutableSet()
        if (disabled) set += key else set -= key
        return update(p.copy(disabledCategories = set))
    }

    @Synchronized
    fun setDisabledCategories(id: String, keys: Set<String>): Boolean {
        val p = get(id) ?: return false
        return update(p.copy(disabledCategories = keys))
    }

    /** Atomar: Kategorie-Auswahl + optional EINE Tag-Auswahl gemeinsam
     *  speichern. */
    @Synchronized
    fun updateCategories(
        id: String,
        enable: Collection<String>,
        disable: Collection<String>,
        tagKind: String? = null,
        tags: List<String>? = null,
    ): Playlist? {
        val p = get(id) ?: return null
        val set = p.disabledCategories.toMutableSet()
        // Removals happen before additions, so a key listed in both enable and disable ends up
        // disabled.
        set.removeAll(enable.toSet())
        set.addAll(disable)
        val filters = if (tagKind != null && tags != null) {
            val m = p.tagFilters.toMutableMap()
            // An empty tag list removes the filter for that kind instead of storing an empty one.
            if (tags.isEmpty()) m.remove(tagKind) else m[tagKind] = tags
            m
        } else p.tagFilters
        val np = p.copy(disabledCategories = set, tagFilters = filters)
        update(np)
        return np
    }

    // --- Kategorie-Favoriten ---
    @Synchronized
    fun favCategories(): Set<String> = favCategories.toSet()

    @Synchronized
    fun isFavCategory(categoryId: String): Boolean = favCategories.contains(categoryId)

    @Synchronized
    fun setFavCategory(categoryId: String, fav: Boolean): Boolean {
        if (fav) favCategories += categoryId else favCategories -= categoryId
        // Returns the requested state, not whether anything changed; the file is saved even if the
        // set was already in that state.
        changed(); return fav
    }

    @Synchronized
    fun toggleFavCategory(categoryId: String): Boolean {
        val on = !favCategories.contains(categoryId)
        return setFavCategory(categoryId, on)
    }

    // --- Eigene Genres ---
    @Synchronized fun customTags(): List<String> = customTags.toList()

    @Synchronized
    fun setCustomTags(tags: List<String>) {
        customTags.clear()
        // Nur unproblematische Zeichen, höchstens 30 Zeichen je Eintrag,
        // ohne Duplikate (Groß/Klein egal), höchstens 30 Einträge.
        customTags += tags.map { it.trim() }
            .filter {
                // Only letters, digits, spaces, plus, dot and hyphen pass; " Jazz " becomes
                // "Jazz", and a later "jazz" is then dropped because duplicates are compared in
                // upper case, keeping the first spelling.
                it.isNotEmpty() && it.length <= 30 && it.matches(Regex("[\\p{L}0-9 +.-]+"))
            }
            .distinctBy { it.uppercase() }
            .take(30)
        changed()
    }

    // --- Sichtbarkeit (berücksichtigt Playlist- und Kategorie-Deaktivierung) ---
    @Synchronized
    fun isVisible(e: Entry): Boolean {
        // An entry is hidden when its playlist is gone or disabled, or when its category key is
        // disabled; a null category key counts as visible.
        val p = get(e.playlistId) ?: return false
        if (!p.enabled) return false
        val k = ContentLogic.categoryKey(e.categoryId)
        return k == null || k !in p.disabledCategories
    }

    @Synchronized
    fun contentSignature(): String {
        // Signatur der sichtbaren Inhalte: Sets sortiert serialisieren,
        // damit gleiche Inhalte die gleiche Signatur ergeben.
        val fav = favCategories.sorted().joinToString(",")
        // Disabled playlists are left out, so turning one off changes the signature just like
        // editing an enabled one.
        val pl = playlists.filter { it.enabled }
            .joinToString("\n") {
                it.id + it.connectionSignature() + it.disabledCategories.sorted().joinToString(",")
            }
        return fav + "\n" + pl
    }

    // --- Favoriten ---
    @Synchronized fun favorites(): List<Entry> = favorites.filter { isVisible(it) }

    /**
     * Favorites are matched by key, not by object identity.
     */
    @Synchronized fun isFavorite(e: Entry) = favorites.any { it.key == e.key }

    @Synchronized
    fun toggleFavorite(e: Entry): Boolean {
        return if (favorites.any { it.key == e.key }) {
            favorites.removeAll { it.key == e.key }; changed(); false
        } else {
            favorites += e; changed(); true
        }
    }

    // --- Zuletzt angesehen ---
    @Synchronized fun recents(): List<Entry> = recents.filter { isVisible(it) }

    @Synchronized
    fun addRecent(e: Entry) {
        // Viewing an entry again moves it to the front instead of duplicating it; with 40 entries,
        // adding a new one drops the oldest at the end.
        recents.removeAll { it.key == e.key }
        recents.add(0, e)
        while (recents.size > MAX_RECENT) recents.removeAt(recents.size - 1)
        changed()
    }
}
