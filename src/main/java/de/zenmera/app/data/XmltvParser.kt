/*
 * Turns XMLTV guide data into per-channel programme lists. parseTime converts XMLTV timestamps to
 * UTC epoch millis. parse walks the pull-parser events once, keeping the current programme's
 * fields in local variables from its start tag to its end tag. nowNext then picks entries from a
 * list that parse has already sorted by start time.
 */
package de.zenmera.app.data

import org.xmlpull.v1.XmlPullParser

object XmltvParser {

    /** XMLTV time (yyyyMMddHHmm[ss] [+-hhmm]) → epoch millis, or null if malformed. */
    fun parseTime(s: String?): Long? {
        if (s.isNullOrBlank()) return null
        val t = s.trim()
        if (t.length < 12) return null
        fun n(a: Int, b: Int): Int? {
            var v = 0
            for (i in a until b) {
                val c = t[i]
                if (c !in '0'..'9') return null
                v = v * 10 + (c - '0')
            }
            return v
        }
        val y = n(0, 4) ?: return null
        val mo = n(4, 6) ?: return null
        val d = n(6, 8) ?: return null
        val h = n(8, 10) ?: return null
        val mi = n(10, 12) ?: return null
        // Seconds are optional; if they are missing or not digits, 0 is used.
        val se = if (t.length >= 14) n(12, 14) ?: 0 else 0
        if (mo < 1 || mo > 12 || d < 1 || d > 31) return null
        // days since epoch via the days-from-civil algorithm
        val yy = if (mo <= 2) y - 1 else y
        // Floor division for negative years. Example: 20240301120000 +0100 gives mo=3, yy=2024,
        // era=5, yoe=24, doy=0, doe=8766 and days=19783, which is 2024-03-01.
        val era = (if (yy >= 0) yy else yy - 399) / 400
        val yoe = yy - era * 400
        val doy = (153 * (if (mo > 2) mo - 3 else mo + 9) + 2) / 5 + d - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        val days = era * 146097L + doe - 719468
        var ms = ((days * 24 + h) * 60 + mi) * 60_000L + se * 1000L
        // The offset text starts after the seconds when they are present (index 14), otherwise
        // after the minutes (index 12).
        val off = t.substring(if (t.length > 12 && t[12].isDigit()) minOf(14, t.length) else 12).trim()
        if (off.length >= 5 && (off[0] == '+' || off[0] == '-')) {
            val oh = off.substring(1, 3).toIntOrNull() ?: 0
            val om = off.substring(3, 5).toIntOrNull() ?: 0
            val sec = (oh * 3600 + om * 60) * 1000L
            // A '+' offset means local time is ahead of UTC, so it is subtracted: 12:00 +0100
            // becomes 11:00 UTC.
            ms -= if (off[0] == '+') sec else -sec
        }
        return ms
    }

    /**
     * Collects the programmes of the [wanted] channels (all when null) that overlap
     * [from]..[to], grouped by channel id and sorted by start time.
     */
    fun parse(
        p: XmlPullParser,
        wanted: Set<String>? = null,
        from: Long = Long.MIN_VALUE,
        to: Long = Long.MAX_VALUE,
    ): Map<String, List<EpgProgram>> {
        val out = HashMap<String, MutableList<EpgProgram>>()
        var channel: String? = null
        var start: Long? = null
        var stop: Long? = null
        var desc: String? = null
        var title: String? = null
        var e = p.eventType
        while (e != XmlPullParser.END_DOCUMENT) {
            when (e) {
                XmlPullParser.START_TAG -> when (p.name) {
                    "programme" -> {
                        val ch = p.getAttributeValue(null, "channel")
                        // A null channel marks this programme as skipped, so its title and desc
                        // tags are ignored.
                        channel = if (ch != null && (wanted == null || ch in wanted)) ch else null
                        start = parseTime(p.getAttributeValue(null, "start"))
                        stop = parseTime(p.getAttributeValue(null, "stop"))
                        desc = null
                        title = null
                    }
                    "title" -> if (channel != null && title == null) title = p.nextText()
                    "desc" -> if (channel != null && desc == null) desc = p.nextText()
                }
                XmlPullParser.END_TAG -> if (p.name == "programme") {
                    // Keeps any programme that overlaps the window even partly, i.e. it ends after
                    // from and starts before to.
                    if (channel != null && start != null && stop != null && stop > from && start < to &&
                        (wanted == null || channel in wanted)
                    ) {
                        out.getOrPut(channel) { ArrayList() }
                            .add(EpgProgram(start, stop, title?.trim() ?: "", desc?.trim()))
                    }
                    // Reset so that title or desc tags outside a programme are not collected.
                    channel = null
                }
            }
            e = p.next()
        }
        for (l in out.values) l.sortBy { it.start }
        return out
    }

    /** Now + Next per channel. */
    fun nowNext(list: List<EpgProgram>?, now: Long): List<EpgProgram> {
        val l = list ?: return emptyList()
        // With a start-sorted list, this gives the running programme and the next one; if nothing
        // is running yet, it gives the next two.
        return l.filter { it.stop > now }.take(2)
    }
}
