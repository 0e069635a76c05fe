/*
 * Builds request addresses for a player_api.php server and parses its JSON answers into
 * categories, entries, seasons and guide programs. Entries get their address through address,
 * which either keeps an xt: form for resolve to expand at play time or expands it at once. List
 * answers are streamed by objects, so only flat string, number and boolean fields reach the
 * mappers.
 */
package de.zenmera.app.data

import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import java.io.Reader
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Xtream-Codes-Player-API (player_api.php). Mit [xtUrls] tragen geparste Einträge `xt:`-Adressen
 * ohne Zugangsdaten, die erst beim Abspielen über [resolve] zur Stream-Adresse werden; sonst
 * tragen sie die Stream-Adresse selbst.
 */
class XtreamApi(server: String, private val username: String, private val password: String, private val xtUrls: Boolean = false) {
    private val base = server.trim().trimEnd('/').let { if ("://" in it) it else "http://$it" }
    private val login = "username=${enc(username)}&password=${enc(password)}"

    data class Auth(val ok: Boolean, val status: String?, val expires: Long?, val message: String?)

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** Ohne [action]: die Anmelde-Info. [extra] wird unverändert angehängt ("&key=value"). */
    fun apiUrl(action: String? = null, extra: String = ""): String =
        "$base/player_api.php?$login" + (action?.let { "&action=$it" } ?: "") + extra

    fun xmltvUrl(): String = "$base/xmltv.php?$login"

    /** `xt:live:1.ts`, `xt:movie:2.mp4`, `xt:series:3.mkv` → Stream-Adresse; `xt:info:4` → Serien-Info. */
    fun resolve(xt: String): String {
        // Splits at the first colon after the prefix: "xt:live:1.ts" gives kind "live" and rest
        // "1.ts", which yields base/live/USER/PASS/1.ts. Without a second colon the rest is empty.
        val (kind, rest) = xt.removePrefix("xt:").split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        return if (kind == "info") apiUrl("get_series_info", "&series_id=${enc(rest)}")
        else "$base/$kind/$username/$password/$rest"
    }

    private fun address(xt: String) = if (xtUrls) "xt:$xt" else resolve("xt:$xt")

    fun parseAuth(text: String): Auth {
        // A missing user_info reads as an empty object, so ok is false and the other fields are
        // null. auth is compared as the string "1", and a non-numeric exp_date gives null.
        val u = JSONObject(text).optJSONObject("user_info") ?: JSONObject()
        return Auth(
            ok = u.optString("auth") == "1",
            status = u.optString("status").ifBlank { null },
            expires = u.optString("exp_date").toLongOrNull(),
            message = u.optString("message").ifBlank { null },
        )
    }

    /** Liest ein Array flacher Objekte als Strom; verschachtelte Werte werden übersprungen. */
    private fun <T> objects(r: Reader, map: (Map<String, String>) -> T?): List<T> {
        val out = ArrayList<T>()
        val j = JsonReader(r)
        // An answer that is not an array, for example an object or null, is skipped and gives an
        // empty list.
        if (j.peek() != JsonToken.BEGIN_ARRAY) { j.skipValue(); return out }
        j.beginArray()
        while (j.hasNext()) {
            val o = HashMap<String, String>()
            j.beginObject()
            while (j.hasNext()) {
                val name = j.nextName()
                when (j.peek()) {
                    // Numbers are kept as their text and booleans as "true" or "false", while
                    // null, arrays and nested objects are skipped.
                    JsonToken.STRING, JsonToken.NUMBER -> o[name] = j.nextString()
                    JsonToken.BOOLEAN -> o[name] = j.nextBoolean().toString()
                    else -> j.skipValue()
                }
            }
            j.endObject()
            // Objects that the mapper turns into null, such as those without an id field, are
            // dropped.
            map(o)?.let { out += it }
        }
        j.endArray()
        return out
    }

    fun parseCategories(r: Reader): List<Category> =
        objects(r) { o -> o["category_id"]?.let { Category(it, o["category_name"].orEmpty()) } }

    /**
     * The key is the lower-case kind plus the id, as "live:42". A blank logo or guide id becomes
     * null, and a missing or non-numeric num becomes 0.
     */
    private fun entry(o: Map<String, String>, kind: ItemKind, idField: String, url: (String) -> String, logo: String) =
        o[idField]?.let { id ->
            Entry(
                key = "${kind.name.lowercase()}:$id", kind = kind, name = o["name"].orEmpty(), url = url(id),
                logo = o[logo]?.ifBlank { null }, categoryId = o["category_id"].orEmpty(),
                epgId = o["epg_channel_id"]?.ifBlank { null }, streamId = id, number = o["num"]?.toIntOrNull() ?: 0,
            )
        }

    fun parseLiveStreams(r: Reader): List<Entry> =
        objects(r) { entry(it, ItemKind.LIVE, "stream_id", { id -> address("live:$id.ts") }, "stream_icon") }

    fun parseVodStreams(r: Reader): List<Entry> = objects(r) { o ->
        entry(o, ItemKind.MOVIE, "stream_id", { id -> address("movie:$id." + (o["container_extension"] ?: "mp4")) }, "stream_icon")
    }

    fun parseSeries(r: Reader): List<Entry> =
        objects(r) { entry(it, ItemKind.SERIES, "series_id", { id -> address("info:$id") }, "cover") }

    /** Staffeln aufsteigend, Folgen nach Nummer. */
    fun parseSeriesInfo(json: String): List<Season> {
        // Episodes come as an object keyed by season number. A missing one gives no seasons, and a
        // non-numeric key becomes season 0.
        val eps = JSONObject(json).optJSONObject("episodes") ?: return emptyList()
        return eps.keys().asSequence().map { season ->
            val a = eps.getJSONArray(season)
            Season(season.toIntOrNull() ?: 0, (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                val id = o.getString("id")
                Entry(
                    key = "episode:$id", kind = ItemKind.EPISODE, name = o.optString("title"),
                    url = address("series:$id." + o.optString("container_extension", "mp4")),
                    streamId = id, number = o.optInt("episode_num"),
                )
            }.sortedBy { it.number })
        }.sortedBy { it.number }.toList()
    }

    /** get_short_epg: Titel und Beschreibung kommen Base64-kodiert. */
    fun parseShortEpg(text: String): List<EpgProgram> {
        val a = JSONObject(text).optJSONArray("epg_listings") ?: return emptyList()
        fun b64(s: String) = String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8)
        return (0 until a.length()).map { a.getJSONObject(it) }.map { o ->
            EpgProgram(
                o.getString("start_timestamp").toLong() * 1000, o.getString("stop_timestamp").toLong() * 1000,
                b64(o.optString("title")), o.optString("description").takeIf { it.isNotBlank() }?.let { b64(it) },
            )
        }.sortedBy { it.start }
    }

    /** Staffeln einer Serie über ihre Adresse (`xt:info:…` oder die API-Adresse selbst). */
    fun seriesInfo(url: String): List<Season> =
        parseSeriesInfo(Http.text(if (url.startsWith("xt:")) resolve(url) else url))
}
