/*
 * Describes one playable item and converts it to and from a JSON object with short field names.
 * Nullable fields are written as empty strings and read back as null when blank. After a round
 * trip, null and a blank value therefore look the same.
 */
package de.zenmera.app.data

import org.json.JSONException
import org.json.JSONObject

data class Entry(
    val key: String,
    val kind: ItemKind,
    val name: String,
    val url: String,
    val logo: String? = null,
    val categoryId: String = "",
    val epgId: String? = null,
    val streamId: String? = null,
    val number: Int = 0,
    val playlistId: String = "",
) {
    fun toJson(): JSONObject = JSONObject()
        .put("key", key).put("kind", kind.name).put("name", name).put("url", url)
        .put("logo", logo ?: "").put("cat", categoryId).put("epg", epgId ?: "")
        .put("sid", streamId ?: "").put("num", number).put("pid", playlistId)

    companion object {
        // Only a missing "key" throws. Other fields fall back to empty or zero, and an unknown
        // kind name becomes LIVE.
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject) = Entry(
            key = o.getString("key"),
            kind = runCatching { ItemKind.valueOf(o.getString("kind")) }.getOrDefault(ItemKind.LIVE),
            name = o.optString("name"), url = o.optString("url"),
            logo = o.optString("logo").ifBlank { null },
            categoryId = o.optString("cat"),
            epgId = o.optString("epg").ifBlank { null },
            streamId = o.optString("sid").ifBlank { null },
            number = o.optInt("num"),
            playlistId = o.optString("pid"),
        )
    }
}
