package de.zenmera.app.ui

import android.view.KeyEvent
import android.view.View
import androidx.media3.ui.PlayerView
import de.zenmera.app.Provider
import de.zenmera.app.R
import de.zenmera.app.data.Store
import de.zenmera.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import providerstub.ProviderStub

class PlayerScreenTest : TvScreen() {
    /** Live TV from the dashboard, OK twice on channel [i] of "Alle": preview, then the player. */
    private fun player(i: Int): PlayerActivity {
        val b = dashboard(Provider.xtream()).also { it.tile(R.id.row1, 0) }.opened<BrowseActivity>()
        waitFor("Sender") { b.list(R.id.right).adapter!!.itemCount == 8 }
        b.list(R.id.right).row(i).performClick()
        waitFor("Vorschau") { b.text(R.id.previewState) != "Vorschau …" }
        ProviderStub.HITS.clear()
        b.list(R.id.right).row(i).performClick()
        return b.opened()
    }

    private fun PlayerActivity.uri() = findViewById<PlayerView>(R.id.playerView).player!!.currentMediaItem!!.localConfiguration!!.uri.toString()

    @Test
    fun playsResolvedStreamZapsWithOverlayFavouriteAndRecent() {
        val p = player(0)
        assertEquals("${Provider.url}/live/demo/demo/101.ts", p.uri())
        waitFor("Anfrage") { hits("live/demo/demo/101.ts") > 0 }
        fun overlay(name: String) = waitFor(name) {
            p.text(R.id.oName) == name && p.text(R.id.oNow).matches(Regex("Jetzt  \\d\\d:\\d\\d–\\d\\d:\\d\\d  .+")) &&
                p.text(R.id.oNext).startsWith("Danach ")
        }
        overlay("1  Das Erste HD")
        p.press(KeyEvent.KEYCODE_CHANNEL_UP)
        overlay("2  ZDF HD")
        assertEquals("${Provider.url}/live/demo/demo/102.ts", p.uri())
        p.press(KeyEvent.KEYCODE_CHANNEL_DOWN)
        p.press(KeyEvent.KEYCODE_CHANNEL_DOWN)
        overlay("8  TF1 HD")
        assertEquals(View.VISIBLE, p.findViewById<View>(R.id.overlay).visibility)
        waitFor("Stream 108") { hits("live/demo/demo/108.ts") > 0 }
        p.press(KeyEvent.KEYCODE_MENU)
        assertEquals("Zu Favoriten hinzugefügt", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("TF1 HD"), Store.favorites().map { it.name })
        assertEquals(listOf("TF1 HD", "Das Erste HD", "ZDF HD"), Store.recents().map { it.name })
    }

    @Test
    fun favouriteSetInPlayerShowsInLiveListAfterBack() {
        val p = player(0)
        // Android stops the list while the player is in front and starts it again on Back.
        val browse = controller<BrowseActivity>().pause().stop()
        p.press(KeyEvent.KEYCODE_MENU)
        p.press(KeyEvent.KEYCODE_BACK)
        assertTrue(p.isFinishing)
        waitFor("Favorit") { Store.favorites().size == 1 }
        val b = browse.restart().resume().get() as BrowseActivity
        fun star() = b.list(R.id.right).row(0).findViewById<View>(R.id.fav).visibility
        waitFor("★") { star() == View.VISIBLE }
        b.list(R.id.right).row(0).requestFocus()
        b.press(KeyEvent.KEYCODE_MENU)
        waitFor("kein ★") { star() == View.GONE }
    }

    @Test
    fun failingLiveStreamIsRetriedAsM3u8ThenShowsError() {
        val p = player(4)
        assertEquals("5  Eurosport 1 DE", p.text(R.id.oName))
        waitFor("Fehler", 30_000) { p.findViewById<View>(R.id.error).visibility == View.VISIBLE }
        assertTrue(hits("live/demo/demo/105.ts") > 0 && hits("live/demo/demo/105.m3u8") > 0)
        assertEquals("${Provider.url}/live/demo/demo/105.m3u8", p.uri())
        assertTrue(p.text(R.id.error).startsWith("Wiedergabe nicht möglich\nERROR_CODE_IO_BAD_HTTP_STATUS"))
    }
}
