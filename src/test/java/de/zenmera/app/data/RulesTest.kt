/*
 * Unit-tests the data rules directly: the cache file codec and its signature check, XMLTV time
 * parsing and window filtering, and category planning, building and visibility in ContentLogic. It
 * also covers tag matching, M3U parsing, Store favourites, recents and JSON loading, Playlist
 * validation and JSON, and Xtream URL building and parsing. clean resets the shared Store and repo
 * around each test.
 */
package de.zenmera.app.data

import android.util.Xml
import de.zenmera.app.Provider
import de.zenmera.app.freshStore
import java.io.File
import java.io.StringReader
import java.io.StringWriter
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Before @After
    fun clean() = freshStore()

    /**
     * A local date-time read as UTC, in epoch millis.
     */
    private fun utc(s: String) = LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli()

    @Test
    fun cacheCodecRoundTripAndSignature() {
        // The first entry holds a line break and the category name holds quotes, so the codec must
        // escape both.
        val s = CachedSection(listOf(Category("p|LIVE|1", "DE | \"News\"")),
            listOf(Entry("p|live:1", ItemKind.LIVE, "Eins\nZwei", "xt:live:1.ts", null, "p|LIVE|1", "e.de", "1", 3, "p"),
                Entry("p|m", ItemKind.EPISODE, "F", "u", "l", "p|SERIES|9")), setOf("LIVE|3", "LIVE|2"), 42L)
        val w = StringWriter().also { CacheCodec.writeSection(it, "s1", s) }.toString()
        assertEquals(s, CacheCodec.readSection(StringReader(w).buffered(), "s1"))
        // A different signature reads as null rather than old data.
        assertNull(CacheCodec.readSection(StringReader(w).buffered(), "s2"))
        val epg = mapOf("a" to listOf(EpgProgram(1, 2, "T", "D"), EpgProgram(2, 3, "U", null)))
        val we = StringWriter().also { CacheCodec.writeEpg(it, "s1", 7, epg) }.toString()
        assertEquals(7L to epg, CacheCodec.readEpg(StringReader(we).buffered(), "s1"))
        assertNull(CacheCodec.readEpg(StringReader(we).buffered(), "s2"))
        // A section reader also rejects an EPG file.
        assertNull(CacheCodec.readSection(StringReader(we).buffered(), "s1"))
    }

    @Test
    fun xmltvTimeAndWindow() {
        var d = LocalDateTime.parse("1965-02-27T23:59:58")
        // Steps of 23 days, 67 minutes and 13 seconds sample dates, hours and seconds from 1965 to
        // 2104 in about 2,200 checks, each against the UTC epoch millis.
        while (d.year < 2105) {
            val f = "%04d%02d%02d%02d%02d%02d".format(d.year, d.monthValue, d.dayOfMonth, d.hour, d.minute, d.second)
            assertEquals(f, d.toInstant(ZoneOffset.UTC).toEpochMilli(), XmltvParser.parseTime(f))
            d = d.plusDays(23).plusMinutes(67).plusSeconds(13)
        }
        // The offset is subtracted: 12:00 at +0100 is 11:00 UTC, and at -0230 it is 14:30 UTC. A
        // leading blank and missing seconds are accepted.
        assertEquals(utc("2024-01-01T11:00"), XmltvParser.parseTime("20240101120000 +0100"))
        assertEquals(utc("2024-01-01T14:30"), XmltvParser.parseTime(" 20240101120000 -0230"))
        assertEquals(utc("2024-01-01T11:00"), XmltvParser.parseTime("202401011200 +0100"))
        assertEquals(utc("2024-01-01T12:00"), XmltvParser.parseTime("202401011200"))
        // Null, blank, date only, month 13, day 00 and a letter among the digits all give null.
        for (bad in listOf(null, " ", "20240101", "20241301120000", "20240100120000", "2024o101120000"))
            assertNull(bad, XmltvParser.parseTime(bad))
        fun prog(ch: String, a: String, b: String, t: String) =
            "<programme channel=\"$ch\" start=\"202401011${a}00 +0000\" stop=\"202401011${b}00 +0000\"><title> $t </title><desc>d$t</desc></programme>"
        // Channel a has slots 10–11, 11–12, 13–14 and 14–15 UTC, out of order, plus one with a bad
        // start. Channel b and a programme without a channel are also present, along with a stray
        // title.
        val xml = "<tv>" + prog("a", "300", "400", "in2") + prog("a", "000", "100", "end") + prog("a", "100", "200", "in1") +
            prog("a", "400", "500", "start") + prog("b", "100", "200", "other") + prog("a", "x00", "200", "bad") +
            "<programme start=\"202401011100 +0000\" stop=\"202401011200 +0000\"><title>none</title></programme>" +
            "<title>out</title></tv>"
        val p = Xml.newPullParser().apply { setInput(StringReader(xml)) }
        val map = XmltvParser.parse(p, setOf("a"), utc("2024-01-01T11:00"), utc("2024-01-01T14:00"))
        assertEquals(setOf("a"), map.keys)
        // Against the 11:00–14:00 window, the slots touching only its edges (10–11 and 14–15) are
        // dropped. So are the bad start, channel b and the programme without a channel. The rest
        // come out sorted by start, with trimmed titles.
        assertEquals(listOf(EpgProgram(utc("2024-01-01T11:00"), utc("2024-01-01T12:00"), "in1", "din1"),
            EpgProgram(utc("2024-01-01T13:00"), utc("2024-01-01T14:00"), "in2", "din2")), map["a"])
    }

    @Test
    fun contentLogicPlanBuildVisibleReload() {
        val ids = (1..22).map { "$it" }
        // With 22 ids: LIVE gives null, only other kinds' exclusions give null, and one hidden
        // movie category gives null.
        assertNull(ContentLogic.perCategoryPlan(ItemKind.LIVE, ids, setOf("LIVE|1")))
        assertNull(ContentLogic.perCategoryPlan(ItemKind.MOVIE, ids, setOf("SERIES|1", "LIVE|2")))
        assertNull(ContentLogic.perCategoryPlan(ItemKind.MOVIE, ids, setOf("MOVIE|1")))
        // With two hidden, the plan is the 20 remaining ids.
        assertEquals(ids.drop(2), ContentLogic.perCategoryPlan(ItemKind.MOVIE, ids, setOf("MOVIE|1", "MOVIE|2")))
        // Episodes take their exclusions from SERIES.
        assertEquals(listOf("2"), ContentLogic.perCategoryPlan(ItemKind.EPISODE, listOf("1", "2"), setOf("SERIES|1")))
        fun e(k: String, c: String) = Entry(k, ItemKind.MOVIE, k, "u", categoryId = c)
        // Category id 1 appears twice and keeps its first name. m3 has unknown id 9 and gets a
        // category named "Ohne". m2 sits in excluded MOVIE|2 and is dropped.
        val b = ContentLogic.build("p", ItemKind.MOVIE, listOf(Category("1", "A"), Category("2", "B"), Category("1", "A2")),
            listOf(e("m1", "1"), e("m2", "2"), e("m3", "9")), setOf("MOVIE|2", "LIVE|1"), 5, "Ohne")
        assertEquals(listOf(Category("p|MOVIE|1", "A"), Category("p|MOVIE|2", "B"), Category("p|MOVIE|9", "Ohne")), b.categories)
        assertEquals(listOf("p|m1:p|MOVIE|1:p", "p|m3:p|MOVIE|9:p"), b.entries.map { "${it.key}:${it.categoryId}:${it.playlistId}" })
        // Only exclusions of this kind are kept.
        assertEquals(setOf("MOVIE|2"), b.excluded)
        // Hiding MOVIE|9 drops its category and entry; the remaining name gets " · L" appended.
        val v = ContentLogic.visible(b, setOf("MOVIE|9"), "L")
        assertEquals(listOf(Category("p|MOVIE|1", "A · L")), v.categories)
        assertEquals(listOf("p|m1"), v.entries.map { it.key })
        // The same exclusions as at build time need no reload; a different set does.
        assertFalse(ContentLogic.needsReload(b, setOf("MOVIE|2")))
        assertTrue(ContentLogic.needsReload(b, setOf("MOVIE|9")))
        // The decoded password ("a+b%26c" is "a b&c") and the username are masked as ***.
        assertEquals("http://h/?u=***&p=***", ContentLogic.sanitize("http://h/?u=me&p=a+b%26c", "a b&c", "me", "x"))
    }

    @Test
    fun tagPatterns() {
        val de = Tags.BUILTIN.first { it.name == "DE" }
        for (n in listOf("DE: ARD", "[DE] RTL", "Sky |DE", "DE| Sky", "Deutschland HD", "VIP ▎ GER ▎ Kino"))
            // DE counts as a separate token in any bracket or bar form, and "Deutschland" and
            // "GER" match too.
            assertTrue(n, Tags.matches(n, de))
        for (n in listOf("DEKO TV", "MODE | X", "Deutsche Welle", "UK | News"))
            // DE inside words such as "DEKO" or "MODE", and "Deutsche", do not match.
            assertFalse(n, Tags.matches(n, de))
        val sel = Tags.all(listOf("de", "it", "Italia")).filter { it.name in setOf("Sports", "EN", "it", "Italia") }
        assertEquals(4, sel.size)
        for (n in listOf("EUROSPORT 1", "NBA TV", "United  Kingdom", "IT: Rai 1", "Rai Italia HD"))
            // "United  Kingdom" still matches with two spaces.
            assertTrue(n, Tags.matchesAny(n, sel))
        for (n in listOf("NBATV", "ITALIANO", "Italia1"))
            // Names glued to other letters or digits do not match.
            assertFalse(n, Tags.matchesAny(n, sel))
        // Three custom names add only two tags; "de" adds none.
        assertEquals(Tags.BUILTIN.size + 2, Tags.all(listOf("de", "it", "Italia")).size)
        // A custom tag made only of "+" matches nothing.
        assertFalse(Tags.matches("+ ARD", Tags.custom("+")))
    }

    @Test
    fun m3uParser() {
        val r = M3uParser.parse("""
            |${"\uFEFF"}#EXTM3U url-tvg="http://a/x.xml, http://b/y.xml"
            |#EXTINF:-1 tvg-id="ard.de" tvg-logo="" tvg-chno="7" group-title="DE, News",Das Erste, "HD"
            |http://h/live/u/p/1.ts
            |#EXTINF:-1 tvg-name="Film A",
            |#EXTGRP:Kino
            |http://h/movie/u/p/2.mp4
            |#EXTGRP:Alt
            |#EXTINF:-1 group-title=" ",Folge 1
            |http://h/series/u/p/3.mkv
            |http://h/x/4.ts
            """.trimMargin())
        // Only the first url-tvg address is kept.
        assertEquals("http://a/x.xml", r.epgUrl)
        // #EXTGRP after an EXTINF gives "Kino", while a blank group-title ends in NO_GROUP despite
        // the earlier #EXTGRP:Alt.
        assertEquals(listOf("DE, News", "Kino", M3uParser.NO_GROUP), r.categories.map { it.id })
        // The title keeps its commas and quotes, and the kind follows the live/movie/series path
        // part, with anything else treated as LIVE. The number is tvg-chno, else the position.
        // "Film A" falls back to tvg-name. A URL without EXTINF is named by its file name.
        assertEquals(listOf(
            Entry("m3u:http://h/live/u/p/1.ts", ItemKind.LIVE, "Das Erste, \"HD\"", "http://h/live/u/p/1.ts", null, "DE, News", "ard.de", number = 7),
            Entry("m3u:http://h/movie/u/p/2.mp4", ItemKind.MOVIE, "Film A", "http://h/movie/u/p/2.mp4", null, "Kino", "Film A", number = 2),
            Entry("m3u:http://h/series/u/p/3.mkv", ItemKind.EPISODE, "Folge 1", "http://h/series/u/p/3.mkv", null, M3uParser.NO_GROUP, number = 3),
            Entry("m3u:http://h/x/4.ts", ItemKind.LIVE, "4.ts", "http://h/x/4.ts", null, M3uParser.NO_GROUP, number = 4)), r.entries)
    }

    @Test
    fun storeFavouritesRecentsVisibility() {
        val p = Store.add(Provider.xtream())
        fun e(i: Int, cat: String = "${p.id}|LIVE|1") = Entry("k$i", ItemKind.LIVE, "n$i", "u", categoryId = cat, playlistId = p.id)
        assertTrue(Store.toggleFavorite(e(1)))
        assertEquals(listOf(e(1)), Store.favorites())
        // Favourites are matched by key, so a different category still toggles it off.
        assertFalse(Store.toggleFavorite(e(1, "x")))
        assertEquals(emptyList<Entry>(), Store.favorites())
        // After 45 adds, re-adding k10 moves it to the front. 40 distinct keys are kept newest
        // first, so k5 is the oldest left.
        for (i in 0..44) Store.addRecent(e(i))
        Store.addRecent(e(10))
        val r = Store.recents().map { it.key }
        assertEquals(listOf(40, 40), listOf(r.size, r.distinct().size))
        assertEquals(listOf("k10", "k44", "k43"), r.take(3))
        assertEquals("k5", r.last())
        Store.toggleFavorite(e(2))
        Store.setCategoryDisabled(p.id, "LIVE|1", true)
        assertEquals(listOf(false, true), listOf(Store.isVisible(e(1)), Store.isVisible(e(1, "nokey"))))
        // All recents and favourites sit in the hidden category, so none are reported.
        assertEquals(0, Store.recents().size + Store.favorites().size)
        Store.setEnabled(p.id, false)
        // A disabled or unknown playlist hides every entry.
        assertFalse(Store.isVisible(e(1, "nokey")))
        assertFalse(Store.isVisible(e(1).copy(playlistId = "weg")))
        val app = RuntimeEnvironment.getApplication()
        // The bad playlist element is skipped on init, while the valid playlist, the PIN and the
        // favourite load.
        File(app.filesDir, "zenmera.json").writeText(
            """{"playlists":[${p.toJson()},"kaputt"],"pin":"4321","favorites":[${e(3).toJson()}]}""")
        Store.init(app)
        assertEquals(Triple(listOf(p.id), "4321", true), Triple(Store.playlists().map { it.id }, Store.pin, Store.isFavorite(e(3))))
    }

    @Test
    fun playlistValidateAndJson() {
        val x = Playlist("", "X", PlaylistType.XTREAM, server = "s", username = "u")
        // The name is checked before the server and password.
        assertEquals("Bitte einen Namen eingeben.", x.copy(name = " ", server = "").validate())
        assertEquals("Bitte das Passwort eingeben.", x.validate())
        assertNull(x.copy(password = "p").validate())
        assertEquals("Bitte den M3U-Link eingeben.", x.copy(type = PlaylistType.M3U).validate())
        val p = Playlist("id1", "N", PlaylistType.XTREAM, "s", "u", " pw ", "", "http://e", false,
            setOf("LIVE|2", "LIVE|1"), mapOf("LIVE" to listOf("DE", "EN")))
        // The round trip keeps the password's spaces and ignores the set order.
        assertEquals(p, Playlist.fromJson(JSONObject(p.toJson().toString())))
        // A missing id takes the fallback "fb". The name is trimmed, the password is not, and an
        // empty LIVE tag list equals the default.
        val q = Playlist.fromJson(JSONObject("""{"name":" A ","type":"M3U","password":" x ","tagFilters":{"LIVE":[]}}"""), "fb")
        assertEquals(Playlist("fb", "A", PlaylistType.M3U, password = " x "), q)
    }

    @Test
    fun xtreamUrlsAndAddresses() {
        // http is added, blanks and the trailing slash go, and the credentials are form-encoded
        // (space to +, & to %26).
        val a = XtreamApi(" host:8080/ ", "u s", "p&w")
        assertEquals("http://host:8080/player_api.php?username=u+s&password=p%26w", a.apiUrl())
        assertEquals("http://host:8080/player_api.php?username=u+s&password=p%26w&action=get_series&category_id=3",
            a.apiUrl("get_series", "&category_id=3"))
        assertEquals("http://host:8080/xmltv.php?username=u+s&password=p%26w", a.xmltvUrl())
        val b = XtreamApi("https://h", "u", "p")
        assertEquals(listOf("https://h/live/u/p/1.ts", "https://h/movie/u/p/2.mkv", "https://h/series/u/p/3.mp4",
            "https://h/player_api.php?username=u&password=p&action=get_series_info&series_id=4"),
            listOf("xt:live:1.ts", "xt:movie:2.mkv", "xt:series:3.mp4", "xt:info:4").map(b::resolve))
        val live = """[{"num":1,"name":"A","stream_id":101,"stream_icon":"","epg_channel_id":null,"category_id":"1","x":{"y":[1]}},{"name":"no id"}]"""
        val vod = """[{"name":"M","stream_id":"201","container_extension":"mkv"},{"name":"N","stream_id":202}]"""
        val ser = """[{"name":"S","series_id":301,"cover":"c"}]"""
        val eps = """{"episodes":{"2":[{"id":"3","episode_num":1}],"1":[{"id":"2","episode_num":2},{"id":"1","episode_num":1,"container_extension":"mkv"}]}}"""
        // With the flag true, parsed URLs stay in xt: form; with false they are resolved at once.
        for (xt in listOf(true, false)) {
            val api = XtreamApi("https://h", "u", "p", xt)
            fun url(s: String) = if (xt) s else b.resolve(s)
            val l = api.parseLiveStreams(StringReader(live))
            // An entry without stream_id is skipped, and unknown nested fields are ignored. A
            // blank icon and a null epg_channel_id both give null.
            assertEquals(listOf(Entry("live:101", ItemKind.LIVE, "A", url("xt:live:101.ts"), null, "1", null, "101", 1)), l)
            // stream_id may be a string or a number, and a missing extension becomes mp4.
            assertEquals(listOf(url("xt:movie:201.mkv"), url("xt:movie:202.mp4")), api.parseVodStreams(StringReader(vod)).map { it.url })
            assertEquals(listOf(url("xt:info:301") to "c"), api.parseSeries(StringReader(ser)).map { it.url to it.logo })
            // Seasons are sorted by key and episodes by episode_num.
            assertEquals(listOf(listOf(url("xt:series:1.mkv"), url("xt:series:2.mp4")), listOf(url("xt:series:3.mp4"))),
                api.parseSeriesInfo(eps).map { s -> s.episodes.map { it.url } })
        }
    }
}
