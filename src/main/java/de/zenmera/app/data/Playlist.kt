package de.zenmera.app.data

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Eine gespeicherte Provider-Verbindung (Profil).
 *
 * Legt fest, *was* angemeldet werden soll: Typ, Server-Adresse,
 * Zugangsdaten bzw. M3U-Link. Auch der XMLTV-Link für das Senderprogramm
 * liegt direkt an dieser Playlist.
 */
data class Playlist(
    val id: String,
    val name: String,
    val type: PlaylistType,
    val server: String = "",
    val username: String = "",
    val password: String = "",
    val m3uUrl: String = "",
    /** Optionaler XMLTV-Link für das Senderprogramm dieser Playlist. */
    val epgUrl: String = "",
    /** Ob diese Verbindung aktiviert ist. */
    val enabled: Boolean = true,
    /**
     * Ausgeblendete Kategorien dieser Verbindung (rohe Gruppennamen wie
     * "Filme → Action").
     */
    val disabledCategories: Set<String> = emptySet(),
    /**
     * Aktivierte Tag-Filter pro Haupt-Kategorie: Oberkategorie → ausgewählte
     * 3-Buchstaben-Tags (z. B. {"DE": ["DEU"]}). Leer = kein Filter.
     */
    val tagFilters: Map<String, List<String>> = emptyMap(),
) {
    /**
     * Signatur der Verbindungs-Felder. Anzeigename, Aktivieren und
     * Filter gehen nicht mit ein.
     */
    fun connectionSignature(): String =
        listOf(type.name, server, username, password, m3uUrl, epgUrl)
            .joinToString("\u0001")

    /**
     * The type is written as "xtream" or "m3u", and fromJson reads anything other than "xtream"
     * back as M3U. The categories are sorted so the same set always serializes to the same JSON.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("type", if (type == PlaylistType.XTREAM) "xtream" else "m3u")
        .put("server", server)
        .put("username", username)
        .put("password", password)
        .put("m3uUrl", m3uUrl)
        .put("epgUrl", epgUrl)
        .put("enabled", enabled)
        .put("disabledCategories", JSONArray().also { arr -> disabledCategories.sorted().forEach(arr::put) })
        .put("tagFilters", JSONObject().also { o -> tagFilters.forEach { (k, v) -> o.put(k, JSONArray(v)) } })

    /** Prüft Pflichtfelder. Liefert eine Fehlermeldung oder `null`. */
    fun validate(): String? = when {
        // Checks run in this order and only the first failing one is reported, so a blank name
        // hides every other missing field.
        name.isBlank() -> "Bitte einen Namen eingeben."
        type == PlaylistType.XTREAM && server.isBlank() -> "Bitte die Server-Adresse eingeben."
        type == PlaylistType.XTREAM && username.isBlank() -> "Bitte den Benutzernamen eingeben."
        type == PlaylistType.XTREAM && password.isBlank() -> "Bitte das Passwort eingeben."
        type == PlaylistType.M3U && m3uUrl.isBlank() -> "Bitte den M3U-Link eingeben."
        else -> null
    }

    companion object {
        /**
         * A missing or blank id takes fallbackId, or else a new random UUID, so loading the same
         * id-less entry twice gives two different ids. Every text field except the password is
         * trimmed, and a missing "enabled" counts as enabled.
         */
        fun fromJson(o: JSONObject, fallbackId: String? = null): Playlist {
            return Playlist(
                id = o.optString("id").ifBlank { fallbackId ?: UUID.randomUUID().toString() },
                name = o.optString("name").trim(),
                type = if (o.optString("type").equals("xtream", ignoreCase = true))
                    PlaylistType.XTREAM else PlaylistType.M3U,
                server = o.optString("server").trim(),
                username = o.optString("username").trim(),
                password = o.optString("password"),
                m3uUrl = o.optString("m3uUrl").trim(),
                epgUrl = o.optString("epgUrl").trim(),
                enabled = o.optBoolean("enabled", true),
                disabledCategories = o.optJSONArray("disabledCategories")?.let { arr ->
                    (0 until arr.length()).map { arr.getString(it) }.toSet()
                } ?: emptySet(),
                tagFilters = o.optJSONObject("tagFilters")?.let { obj ->
                    obj.keys().asSequence().associateWith { key ->
                        obj.optJSONArray(key)?.let { a ->
                            (0 until a.length()).map { a.getString(it) }
                        } ?: emptyList()
                    }.filterValues { it.isNotEmpty() }
                } ?: emptyMap(),
            )
        }
    }
}
