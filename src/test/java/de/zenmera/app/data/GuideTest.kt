/*
 * Tests where ContentRepo finds now-and-next programmes, counting provider requests through
 * ProviderStub.HITS to show which source answered. XMLTV is used first, the Xtream short EPG for
 * channels missing from it, and the EPG file on disk once the parsed guide is cleared. A disabled
 * playlist yields nothing. clean empties the shared Store and repo before and after the test.
 */
package de.zenmera.app.data

import de.zenmera.app.Provider
import de.zenmera.app.freshStore
import de.zenmera.app.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import providerstub.ProviderStub

@RunWith(RobolectricTestRunner::class)
class GuideTest {
    @Before @After
    fun clean() = freshStore()

    /**
     * Zero for a path never requested.
     */
    private fun hits(k: String) = ProviderStub.HITS[k]?.get() ?: 0
    private fun nowNext(e: Entry) = runBlocking { ContentRepo.nowNext(e) }

    @Test
    fun nowNextFromXmltvShortEpgAndDisk() {
        val x = Store.add(Provider.xtream())
        val m = Store.add(Provider.m3u())
        assertTrue(ContentRepo.refreshAll("Test"))
        waitFor("Aktualisierung") { !ContentRepo.isRefreshing() }
        val live = runBlocking { visibleSection(ItemKind.LIVE) }.entries
        fun ch(p: Playlist, n: String) = live.first { it.playlistId == p.id && it.name == n }
        val news = listOf("Tagesschau", "Tagesthemen", "Brennpunkt")

        // Das Erste (stream 101): 30-minute slots from the XMLTV, the running one first.
        val t0 = System.currentTimeMillis()
        val np = nowNext(ch(x, "Das Erste HD"))
        val t1 = System.currentTimeMillis()
        assertEquals(2, np.size)
        val (now, next) = np
        // The running slot began no later than the moment after the call, ends after the moment
        // before it, and starts on a half-hour boundary (1 800 000 ms).
        assertTrue(now.start <= t1 && now.stop > t0 && now.start % 1_800_000 == 0L)
        assertEquals(listOf(now.stop, now.stop + 1_800_000), listOf(next.start, next.stop))
        // Titles rotate per slot as (slot number + stream 101) mod 3; for example slot 10 gives
        // 111 % 3 = 0, "Tagesschau".
        assertEquals(news[((now.start / 1_800_000 + 101) % 3).toInt()], now.title)
        assertTrue(now.description!!.isNotEmpty())
        val fromM3u = nowNext(ch(m, "Das Erste HD"))
        // The M3U lists the same channel, and the lookup happens a moment later, so its first
        // programme may be either slot.
        assertTrue(fromM3u.first() == now || fromM3u.first() == next)
        assertEquals(0, hits("player_api.php:get_short_epg"))

        // tagesschau24 is not in the XMLTV: the Xtream short EPG answers (and is reused), the M3U has none.
        val t24 = ch(x, "tagesschau24")
        val short = runBlocking { ContentRepo.programmes(t24, 2) }
        assertEquals(2, short.size)
        assertTrue(short[0].stop > t0 && short[0].title in news && short[1].start == short[0].stop)
        nowNext(t24)
        // The second nowNext reuses the short EPG answer: still one request.
        assertEquals(1, hits("player_api.php:get_short_epg"))
        assertEquals(emptyList<EpgProgram>(), nowNext(ch(m, "tagesschau24")))

        // After a restart the guide comes from the EPG file, not from the provider.
        val c = ContentRepo.cacheFor(x)
        // Clearing the parsed guide and the disk flag mimics a restart.
        c.xmltv = emptyMap(); c.epgDiskTried = false
        assertTrue(nowNext(ch(x, "Das Erste HD")).first().title in news)
        // Both counts stay where the refresh and the short EPG left them, so the file answered.
        assertEquals(listOf(2, 1), listOf(hits("xmltv.php"), hits("player_api.php:get_short_epg")))

        Store.setEnabled(x.id, false)
        assertEquals(emptyList<EpgProgram>(), nowNext(ch(x, "Das Erste HD")) + nowNext(t24))
    }
}
