package de.zenmera.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Country/language/category tags, each compiled into a case-insensitive regex that is
 * matched against upper-cased channel names.
 */
object Tags {

    data class Tag(
        val name: String,
        val codes: List<String>,
        val words: List<String>,
        val contains: List<String> = emptyList(),
    )

    /** Separator set used in the generated regex (as literal characters inside a class). */
    private const val SEP = """|:\[\]()/\\▎┃│║•★»«#*=_~-"""

    val BUILTIN = listOf(
        Tag("DE", listOf("DE", "GER", "DEU"), listOf("GERMANY", "GERMAN", "DEUTSCH", "DEUTSCHLAND", "ALLEMAGNE")),
        Tag("EN", listOf("EN", "UK", "GB", "ENG"), listOf("ENGLISH", "UNITED KINGDOM", "BRITISH")),
        Tag("US", listOf("US", "USA"), listOf("USA", "UNITED STATES", "AMERICA", "AMERICAN")),
        Tag("RO", listOf("RO", "ROU", "ROM"), listOf("ROMANIA", "ROMANIAN", "ROMÂNIA", "ROMANESC", "ROMÂNESC")),
        Tag("Sports", emptyList(),
            listOf("FOOTBALL", "SOCCER", "FORMULA 1", "F1", "MOTOGP", "MOTO GP", "UFC", "NBA",
                "NFL", "NHL", "MLB", "TENNIS", "GOLF", "BOXING", "UEFA", "BUNDESLIGA", "LALIGA",
                "LA LIGA", "PREMIER LEAGUE", "SERIE A", "CHAMPIONS LEAGUE", "DAZN", "PPV",
                "FUSSBALL", "FUßBALL", "WWE", "CRICKET", "RUGBY"),
            listOf("SPORT")),
    )

    /** Custom tag from a user-given name: short codes match as a token, longer names as words. */
    fun custom(name: String): Tag {
        val n = name.trim()
        // Names of up to three characters become a code and longer ones a word. For example, "it"
        // gives code "IT" and "Italy" gives word "ITALY".
        return if (n.length <= 3) Tag(n, listOf(n.uppercase()), emptyList())
        else Tag(n, emptyList(), listOf(n.uppercase()))
    }

    fun all(customNames: List<String>): List<Tag> =
        BUILTIN + customNames.filter { c -> BUILTIN.none { it.name.equals(c, true) } }.map { custom(it) }

    private val cache = HashMap<String, Regex>()

    fun regex(t: Tag): Regex = synchronized(cache) {
        cache.getOrPut(t.name + "\u0001" + t.codes + t.words + t.contains) {
            Regex(pattern(t), RegexOption.IGNORE_CASE)
        }
    }

    /**
     * The alternation for one tag. Codes match as a standalone token at the start of the
     * name (after any non-alphanumeric prefix) or next to a separator; words match anywhere,
     * with any whitespace between their parts; contains entries match as plain substrings.
     * Codes and words may not be followed by a letter or digit, so "DE" matches "DE: ..."
     * but not "DEKO".
     */
    @Suppress("RegExpUnexpectedAnchor")
    fun pattern(t: Tag): String {
        val alts = ArrayList<String>()
        for (c in t.codes) {
            // Only A-Z and 0-9 remain, so the code needs no regex escaping. A code left empty adds
            // no alternative.
            val code = c.uppercase().replace(Regex("[^A-Z0-9]"), "")
            if (code.isEmpty()) continue
            // Each code has three forms: at the start after a prefix like "[", after a separator
            // as in "|DE ARD", or before a separator as in "DE| ARD".
            alts += "^[^A-Z0-9]*$code(?=[^A-Z0-9ÄÖÜÂĂÎȘȚ]|\$)"
            alts += "[$SEP]\\s*$code(?=[^A-Z0-9ÄÖÜÂĂÎȘȚ]|\$)"
            alts += "(?:^|[^A-Z0-9])$code\\s*[$SEP]"
        }
        for (w in t.words) {
            // Spaces become \s+, so "UNITED KINGDOM" also matches "UNITED  KINGDOM".
            val word = w.replace(Regex("[^A-Za-z0-9ÄÖÜÂĂÎȘȚäöüâăîșțß ]"), "")
                .replace(" ", "\\s+")
            alts += "(?:^|[^A-Z0-9ÄÖÜ])$word(?=[^A-Z0-9ÄÖÜÂĂÎȘȚ]|\$)"
        }
        // There are no boundaries here, so "SPORT" also hits "SPORTS" and "EUROSPORT".
        for (c in t.contains) alts += c.replace(Regex("[^A-Za-z0-9]"), "")
        // No alternatives: a pattern that never matches.
        return if (alts.isEmpty()) "(?!)" else alts.joinToString("|")
    }

    fun matches(name: String, t: Tag): Boolean = regex(t).containsMatchIn(name.uppercase())

    fun matchesAny(name: String, selected: List<Tag>): Boolean =
        selected.any { matches(name, it) }

    fun toJson(customNames: List<String>): JSONObject = JSONObject().apply {
        put("tags", JSONArray().apply {
            all(customNames).forEach { t ->
                put(JSONObject()
                    .put("name", t.name)
                    .put("pattern", pattern(t))
                    .put("custom", BUILTIN.none { it.name == t.name }))
            }
        })
    }
}
