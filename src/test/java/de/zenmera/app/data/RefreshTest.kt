/*
 * Runs ContentRepo.refreshAll end to end with one Xtream and one M3U playlist. It checks progress
 * reports, cache files per playlist and kind, reloading trimmed content from those files, and a
 * failing login next to a working M3U. refresh asserts that a second start during a running
 * refresh is refused, then waits for the end, so each step sees a finished state.
 */
package de.zenmera.app.data

import de.zenmera.app.Provider
import de.zenmera.app.freshStore
import de.zenmera.app.waitFor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import providerstub.ProviderStub

@RunWith(RobolectricTestRunner::class)
class RefreshTest {
    @Before @After
    fun clean() = freshStore()

    private fun hits(k: String) = ProviderStub.HITS[k]?.get() ?: 0

    private fun refresh(): RefreshState.State {
        assertTrue(ContentRepo.refreshAll("Test"))
        assertFalse(ContentRepo.refreshAll("zweiter Aufruf"))
        waitFor("Aktualisierung") { !ContentRepo.isRefreshing() }
        return RefreshState.state
    }

    @Test
    fun refreshWritesCachesReadsThemBackAndHidesNewCategories() {
        val x = Store.add(Provider.xtream())
        val m = Store.add(Provider.m3u())
        val seen = ArrayList<RefreshState.State>()
        val l: (RefreshState.State) -> Unit = { seen += it }
        RefreshState.add(l)
        val s = refresh()
        RefreshState.remove(l)
        // The first report is "Start" with 0 of 8 done; done then passes through every value from
        // 0 to 8.
        assertEquals(RefreshState.State(true, 0, 8, "Start"), seen.first())
        assertEquals((0..8).toList(), seen.map { it.done }.distinct())
        val steps = listOf("Live-TV", "Filme", "Serien").flatMap { listOf("Demo: $it", "Liste: $it") }
        // Apart from "Start" and the empty final step, the steps are "<playlist>: <kind>" for all
        // six pairs.
        assertEquals(steps.toSet(), seen.map { it.step }.toSet() - "Start" - "")
        assertEquals(listOf(false, 8, 8, "", emptyList<String>()), listOf(s.running, s.done, s.total, s.step, s.errors))
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "content")
        for (p in listOf(x, m)) for (k in listOf("LIVE", "MOVIE", "SERIES", "EPG"))
            // Every playlist has a non-empty <id>_<KIND>.txt for all four kinds, EPG included.
            assertTrue(p.name + k, File(dir, "${p.id}_$k.txt").length() > 0)
        assertEquals(listOf(1, 1, 2), listOf(hits("get.php"), hits("player_api.php:get_vod_streams"), hits("xmltv.php")))

        // Movies dropped from memory (search trims after use, too) come back from their files, not from the provider.
        ContentRepo.trim()
        // The first search reloads from the files and trims again afterwards; the second must
        // still find the film.
        runBlocking { ContentRepo.search("Boot") }
        val boot = runBlocking { ContentRepo.search("Boot") }
        // The Xtream hit keeps its xt: form, and playUrl resolves it to the same address the M3U
        // stores in full.
        assertEquals(listOf("xt:movie:201.mkv", Provider.url + "/movie/demo/demo/201.mkv"), boot.map { it.url })
        assertEquals(boot[1].url, ContentRepo.playUrl(boot[0]))
        // Counts unchanged: the files answered.
        assertEquals(listOf(1, 1), listOf(hits("get.php"), hits("player_api.php:get_vod_streams")))

        // Wrong password: a new signature, the old files are not used, the M3U still loads;
        // of the M3U categories made unknown, the one not matching "DE" gets hidden.
        Store.update(Store.get(x.id)!!.copy(password = "falsch"))
        Store.updateCategories(m.id, emptyList(), emptyList(), "LIVE", listOf("DE"))
        val c = ContentRepo.cacheFor(m)
        val live = c.sections[ItemKind.LIVE]!!
        // Dropping two live categories from the cached section makes them new to the next refresh.
        c.sections[ItemKind.LIVE] = live.copy(categories = live.categories.filter { it.name != "UK | News" && it.name != "DE | Sport" })
        val s2 = refresh()
        assertEquals(8, s2.done)
        // All three Xtream kinds fail, each error naming the playlist and kind before the colon.
        assertEquals(listOf("Demo Live-TV", "Demo Filme", "Demo Serien"), s2.errors.map { it.substringBefore(':') })
        assertTrue(s2.errors.all { "HTTP 401" in it })
        // Only the M3U was fetched again.
        assertEquals(2, hits("get.php"))
        // Only the new category that does not match DE is disabled; "DE | Sport" stays visible.
        assertEquals(setOf("LIVE|UK | News"), Store.get(m.id)!!.disabledCategories)
        val tg = runBlocking { ContentRepo.search("tagesschau") }
        // Only the M3U answers, as the Xtream playlist loaded nothing.
        assertEquals(listOf(m.id), tg.map { it.playlistId })
        assertEquals(emptyList<Entry>(), runBlocking { ContentRepo.search("BBC News") })
    }
}
