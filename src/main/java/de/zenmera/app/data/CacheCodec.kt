/*
 * Writes and reads cache files as lines of text. Each file starts with three header lines: a
 * format tag, the connection signature and a timestamp. A section file then holds the sorted
 * excluded keys and one prefixed JSON line per category and entry, and a guide file holds one JSON
 * array per program. Reading returns null whenever the header does not match.
 */
package de.zenmera.app.data

import java.io.BufferedReader
import java.io.Writer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Textformat der Cache-Dateien: Kopfzeile, Verbindungssignatur, Zeitstempel, dann eine JSON-Zeile
 * je Datensatz. Eine Datei mit anderer Signatur liest sich als null, damit nach geänderten
 * Zugangsdaten nie die Listen der alten Verbindung erscheinen.
 */
internal object CacheCodec {
    private const val SECTION = "ZenmeRa-Section 1"
    private const val EPG = "ZenmeRa-EPG 1"

    private fun head(w: Writer, magic: String, sig: String, at: Long) {
        w.write("$magic\n$sig\n$at\n")
    }

    /** Liest die Kopfzeilen; null, wenn Format oder Signatur nicht passen. */
    private fun readHead(r: BufferedReader, magic: String, sig: String): Long? {
        // Short-circuit: the signature line is only read when the format tag matched, and a
        // missing or non-numeric timestamp also gives null.
        if (r.readLine() != magic || r.readLine() != sig) return null
        return r.readLine()?.toLongOrNull()
    }

    fun writeSection(w: Writer, sig: String, s: CachedSection) {
        head(w, SECTION, sig, s.fetchedAt)
        // Sorted, so the same set always writes the same line.
        w.write(JSONArray(s.excluded.sorted()).toString() + "\n")
        for (c in s.categories) w.write("C" + JSONObject().put("id", c.id).put("name", c.name) + "\n")
        for (e in s.entries) w.write("E" + e.toJson() + "\n")
    }

    fun readSection(r: BufferedReader, sig: String): CachedSection? {
        val at = readHead(r, SECTION, sig) ?: return null
        val ex = JSONArray(r.readLine() ?: return null)
        val cats = ArrayList<Category>()
        val entries = ArrayList<Entry>()
        // Lines that start with neither C nor E, empty ones included, are ignored.
        r.forEachLine { line ->
            when (line.firstOrNull()) {
                'C' -> JSONObject(line.substring(1)).let { cats += Category(it.getString("id"), it.getString("name")) }
                'E' -> entries += Entry.fromJson(JSONObject(line.substring(1)))
            }
        }
        return CachedSection(cats, entries, (0 until ex.length()).mapTo(HashSet()) { ex.getString(it) }, at)
    }

    fun writeEpg(w: Writer, sig: String, at: Long, map: Map<String, List<EpgProgram>>) {
        head(w, EPG, sig, at)
        for ((ch, list) in map) for (p in list) {
            // Example line: ["ch1",1000,2000,"News",null]. A missing description is written as
            // JSON null so that readEpg can give back null.
            w.write(JSONArray().put(ch).put(p.start).put(p.stop).put(p.title).put(p.description ?: JSONObject.NULL).toString() + "\n")
        }
    }

    fun readEpg(r: BufferedReader, sig: String): Pair<Long, Map<String, List<EpgProgram>>>? {
        val at = readHead(r, EPG, sig) ?: return null
        // Keeps channels in first-seen order and each channel's programs in file order.
        val map = LinkedHashMap<String, MutableList<EpgProgram>>()
        r.forEachLine { line ->
            val a = JSONArray(line)
            map.getOrPut(a.getString(0)) { ArrayList() } +=
                EpgProgram(a.getLong(1), a.getLong(2), a.getString(3), if (a.isNull(4)) null else a.getString(4))
        }
        return at to map
    }
}
