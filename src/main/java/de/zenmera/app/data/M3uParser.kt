/*
 * Turns M3U playlist text into an M3uResult in a single pass over its lines. #EXTINF and #EXTGRP
 * lines store pending attributes, a title and a group. The next line that is not a directive uses
 * them to build an Entry and then clears them. Categories are created the first time a group name
 * appears and keep that order. The EPG URL comes from the #EXTM3U header.
 */
package de.zenmera.app.data

/** Einfacher #EXTM3U-Parser für Provider-Playlists, inkl. #EXTGRP und Serien. */
object M3uParser {

    /**
     * Matches key="value" pairs; a value cannot contain a double quote.
     */
    private val ATTR = Regex("""([A-Za-z0-9_-]+)="([^"]*)"""")

    fun parse(text: String): M3uResult {
        val categories = linkedMapOf<String, Category>()
        val entries = mutableListOf<Entry>()
        var epgUrl: String? = null
        var attrs = emptyMap<String, String>()
        var name: String? = null
        var group: String? = null
        // Gives streams without tvg-chno a 1-based running number.
        var counter = 0

        text.lineSequence().forEach { raw ->
            val line = raw.trim().removePrefix("\uFEFF")
            if (line.isEmpty()) return@forEach
            when {
                line.startsWith("#EXTM3U", ignoreCase = true) -> {
                    val extAttrs = attrs(line)
                    // A later #EXTM3U line without these attributes keeps the earlier URL.
                    epgUrl = extAttrs["url-tvg"] ?: extAttrs["x-tvg-url"] ?: epgUrl
                    // Mehrere EPG-URLs möglich (komma-getrennt) – den ersten nehmen.
                    epgUrl = epgUrl?.split(',')?.firstOrNull()?.trim()?.takeIf { it.isNotBlank() }
                }
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    val (head, trailing) = splitExtinf(line)
                    attrs = attrs(head)
                    name = trailing
                    // Each #EXTINF clears the group, so an #EXTGRP line only applies if it comes
                    // after its #EXTINF.
                    group = null
                }
                // Index 8 is the length of "#EXTGRP:", so "#EXTGRP:News" gives "News".
                line.startsWith("#EXTGRP:", ignoreCase = true) -> group = line.substring(8).trim()
                line.startsWith("#") -> Unit // andere Direktiven ignorieren
                else -> {
                    val url = line
                    val title = (name?.takeIf { it.isNotBlank() }
                        ?: attrs["tvg-name"]
                        ?: url.substringAfterLast('/')).trim()
                    // An empty group-title still wins over #EXTGRP, so group-title="" with
                    // #EXTGRP:Sport yields NO_GROUP.
                    val g = (attrs["group-title"] ?: group)?.trim().takeIf { !it.isNullOrBlank() } ?: NO_GROUP
                    // The group text serves as both the category id and its name.
                    val cat = categories.getOrPut(g) { Category(g, g) }
                    counter++
                    val kind = kindOf(url)
                    // The key comes from the URL alone, so a repeated URL gives a repeated key.
                    // The third stream without tvg-chno gets number 3.
                    entries += Entry(
                        key = "m3u:$url",
                        kind = kind,
                        name = title,
                        url = url,
                        logo = attrs["tvg-logo"]?.takeIf { it.isNotBlank() },
                        categoryId = cat.id,
                        epgId = attrs["tvg-id"]?.takeIf { it.isNotBlank() }
                            ?: attrs["tvg-name"]?.takeIf { it.isNotBlank() },
                        number = attrs["tvg-chno"]?.toIntOrNull() ?: counter,
                    )
                    // A URL line without its own #EXTINF does not inherit metadata and takes its
                    // title from the last path segment.
                    attrs = emptyMap(); name = null; group = null
                }
            }
        }
        return M3uResult(epgUrl, categories.values.toList(), entries)
    }

    /** Kategorie-Anzeigename für Streams ohne group-title. */
    const val NO_GROUP = "Ohne Kategorie"

    /** Heuristik nach Xtream-Konvention: /movie/ = VOD, /series/ = Episode, sonst Live. */
    fun kindOf(url: String): ItemKind {
        val u = url.lowercase()
        // Order matters: a URL containing both /movie/ and /series/ is MOVIE, and "/Movie/" also
        // matches.
        return when {
            "/movie/" in u -> ItemKind.MOVIE
            "/series/" in u -> ItemKind.EPISODE
            else -> ItemKind.LIVE
        }
    }

    private fun attrs(line: String): Map<String, String> {
        val m = mutableMapOf<String, String>()
        // Keys are lowercased, so TVG-LOGO is found as tvg-logo; a repeated key keeps its last
        // value.
        for (mm in ATTR.findAll(line)) m[mm.groupValues[1].lowercase()] = mm.groupValues[2]
        return m
    }

    /** Splittet "#EXTINF:-1 a="b",Titel" am ersten Komma außerhalb von Anführungszeichen. */
    internal fun splitExtinf(line: String): Pair<String, String> {
        var inQuotes = false
        // Quotes toggle the state, so the comma in tvg-name="A, B" does not split the line.
        for (i in line.indices) {
            when (line[i]) {
                '"' -> inQuotes = !inQuotes
                ',' -> if (!inQuotes) return line.substring(0, i) to line.substring(i + 1).trim()
            }
        }
        // Without an unquoted comma the title is empty, and the entry falls back to tvg-name or
        // the URL.
        return line to ""
    }
}
