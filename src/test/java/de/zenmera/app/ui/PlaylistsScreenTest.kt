package de.zenmera.app.ui

import android.app.AlertDialog
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import de.zenmera.app.Provider
import de.zenmera.app.R
import de.zenmera.app.data.ContentRepo
import de.zenmera.app.data.PlaylistType
import de.zenmera.app.data.Store
import de.zenmera.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PlaylistsScreenTest : TvScreen() {
    @Test
    fun addXtreamAndM3uThroughEditScreen() {
        val main = dashboard()
        main.tile(R.id.row2, 3)
        val pl = main.opened<PlaylistsActivity>()
        pl.click(R.id.add)
        var ed = pl.opened<EditActivity>()
        ed.type(R.id.name to "Demo", R.id.server to Provider.url, R.id.user to "demo")
        ed.click(R.id.save)
        assertEquals("Bitte das Passwort eingeben.", ed.text(R.id.status))
        assertTrue(Store.playlists().isEmpty() && !ed.isFinishing)
        ed.type(R.id.pass to "falsch")
        ed.click(R.id.test)
        waitFor("Test falsch") { ed.text(R.id.status).startsWith("Anmeldung abgelehnt") }
        ed.type(R.id.pass to "demo")
        ed.click(R.id.test)
        waitFor("Test ok") { ed.text(R.id.status).matches(Regex("Verbindung ok – Status: Active · gültig bis \\d\\d\\.\\d\\d\\.203[56]")) }
        ed.click(R.id.save)
        assertTrue(ed.isFinishing)
        waitFor("Aktualisierung Xtream") { hits("player_api.php:get_live_streams") > 0 && !ContentRepo.isRefreshing() }
        pl.click(R.id.add)
        ed = pl.opened()
        ed.click(R.id.typeM)
        ed.type(R.id.name to "Liste", R.id.m3u to Provider.m3u().m3uUrl)
        ed.click(R.id.save)
        waitFor("Aktualisierung M3U") { hits("get.php") > 0 }
        assertEquals(listOf(PlaylistType.XTREAM, PlaylistType.M3U), Store.playlists().map { it.type })
        waitFor("Liste") { pl.list(R.id.list).rows() == listOf("✓ Demo Xtream · ${Provider.url}", "✓ Liste M3U · ${Provider.m3u().m3uUrl}") }
        assertEquals("2 von 2 Playlist(s) aktiv", main.text(R.id.status))
    }

    @Test
    fun editSwitchDeleteQrAndPin() {
        val main = dashboard(Provider.xtream())
        main.tile(R.id.row2, 3)
        val pl = main.opened<PlaylistsActivity>()
        val list = pl.list(R.id.list)
        fun action(i: Int) = list.row(0).performClick().also { shadowOf(dialog()).clickOnItem(i) }
        list.row(0).performClick()
        assertEquals(listOf("Bearbeiten", "Deaktivieren", "Kategorien", "Löschen"), shadowOf(dialog()).items.map { it.toString() })
        shadowOf(dialog()).clickOnItem(0)
        val ed = pl.opened<EditActivity>()
        assertEquals("Playlist bearbeiten" to Provider.url, ed.text(R.id.title) to ed.text(R.id.server))
        ed.type(R.id.name to "Neu")
        ed.click(R.id.save)
        waitFor("umbenannt") { list.rows() == listOf("✓ Neu Xtream · ${Provider.url}") }
        action(1)
        waitFor("aus") { main.text(R.id.status) == "0 von 1 Playlist(s) aktiv" }
        assertEquals("0 von 1 aktiv · OK = Aktionen", pl.text(R.id.info))
        waitFor("✗") { list.rows()[0].startsWith("✗ Neu") }
        action(1)
        waitFor("an") { main.text(R.id.status) == "1 von 1 Playlist(s) aktiv" }
        action(3)
        assertEquals("Playlist „Neu“ wirklich löschen?", shadowOf(dialog()).message)
        assertEquals(1, Store.playlists().size)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("gelöscht") { main.text(R.id.status) == "Keine Playlist" && list.childCount == 0 }
        assertEquals(pl.getString(R.string.no_playlist), pl.text(R.id.info))
        val pin = Store.pin
        assertEquals("PIN $pin", pl.text(R.id.pin))
        pl.click(R.id.newPin)
        waitFor("neue PIN") { pl.text(R.id.pin) != "PIN $pin" }
        assertEquals("PIN ${Store.pin}", pl.text(R.id.pin))
        assertTrue(main.text(R.id.footer).endsWith("PIN ${Store.pin}"))
        val url = pl.text(R.id.url)
        val qr = pl.findViewById<ImageView>(R.id.qr).drawable as BitmapDrawable?
        if (!url.startsWith("http://")) assertEquals("keine Netzwerkverbindung" to null, url to qr) else {
            val b = qr!!.bitmap
            val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
            assertEquals(url, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px)))).text)
        }
    }
}
