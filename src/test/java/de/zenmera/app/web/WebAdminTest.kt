package de.zenmera.app.web

import de.zenmera.app.Provider
import de.zenmera.app.data.ContentRepo
import de.zenmera.app.data.Store
import de.zenmera.app.freshStore
import de.zenmera.app.waitFor
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import providerstub.ProviderStub

/** Drives the server that ZenmeRaApp starts on port 8080, as the admin page does. */
@RunWith(RobolectricTestRunner::class)
class WebAdminTest {
    @Before fun setUp() = freshStore()
    @After fun tearDown() = freshStore()

    /** One request; answers status and body text. */
    private fun call(method: String, path: String, body: Any? = null, pin: String? = Store.pin): Pair<Int, String> {
        val c = URL("http://127.0.0.1:${WebAdmin.PORT}$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        pin?.let { c.setRequestProperty("X-Pin", it) }
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        val code = c.responseCode
        return code to ((if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
    }

    private fun ok(method: String, path: String, body: Any? = null): String =
        call(method, path, body).also { assertEquals(it.second, 200, it.first) }.second

    @Test
    fun endpointsManagePlaylistsCategoriesAndTags() {
        assertEquals("[]", ok("GET", "/api/playlists"))
        val id = JSONObject(ok("POST", "/api/playlists", Provider.xtream().toJson())).getString("id")
        assertEquals(listOf("Demo"), Store.playlists().map { it.name })
        waitFor("Aktualisierung nach dem Anlegen") { ProviderStub.HITS.isNotEmpty() && !ContentRepo.isRefreshing() }
        assertEquals(id, JSONArray(call("GET", "/api/playlists?pin=${Store.pin}", pin = null).second).getJSONObject(0).getString("id"))

        ok("PUT", "/api/playlists/$id", Provider.xtream("Neu").toJson())
        assertEquals(listOf(id to "Neu"), Store.playlists().map { it.id to it.name })
        ok("POST", "/api/playlists/$id/enabled", JSONObject().put("enabled", false))
        assertEquals(false, Store.get(id)!!.enabled)

        ok("POST", "/api/playlists/$id/categories", JSONObject().put("key", "LIVE|1").put("disabled", true))
        assertEquals(setOf("LIVE|1"), Store.get(id)!!.disabledCategories)
        val cats = JSONObject(ok("GET", "/api/playlists/$id/categories")).getJSONArray("categories")
        val byName = (0 until cats.length()).map { cats.getJSONObject(it) }.associateBy { it.getString("name") }
        assertEquals(true, byName["DE | Nachrichten"]!!.getBoolean("disabled"))
        assertEquals("MOVIE|11" to false, byName["DE | Filme"]!!.let { it.getString("key") to it.getBoolean("disabled") })
        ok("PUT", "/api/playlists/$id/categories", JSONObject().put("disabled", JSONArray(listOf("LIVE|2", "MOVIE|11"))))
        assertEquals(setOf("LIVE|2", "MOVIE|11"), Store.get(id)!!.disabledCategories)

        val tags = JSONObject(ok("GET", "/api/tags")).getJSONArray("tags")
        assertEquals("DE", tags.getJSONObject(0).getString("name"))
        ok("PUT", "/api/tags", JSONObject().put("custom", JSONArray(listOf("FR"))))
        assertEquals(listOf("FR"), Store.customTags())
        assertTrue(ok("GET", "/api/tags").contains("\"name\":\"FR\""))

        assertEquals(400 to "Bitte einen Namen eingeben.", call("POST", "/api/playlists", Provider.xtream(name = "").toJson()))
        ok("DELETE", "/api/playlists/$id")
        assertEquals(emptyList<Any>(), Store.playlists())
    }

    @Test
    fun wrongOrMissingPinIsRefusedAndChangesNothing() {
        val p = Store.add(Provider.xtream())
        for (pin in listOf("0000", null)) {
            assertEquals(403, call("GET", "/api/playlists", pin = pin).first)
            assertEquals(403, call("POST", "/api/playlists", Provider.xtream("Fremd").toJson(), pin).first)
            assertEquals(403, call("POST", "/api/playlists/${p.id}/enabled", JSONObject().put("enabled", false), pin).first)
            assertEquals(403, call("PUT", "/api/tags", JSONObject().put("custom", JSONArray(listOf("FR"))), pin).first)
            assertEquals(403, call("DELETE", "/api/playlists/${p.id}", pin = pin).first)
        }
        assertEquals(listOf(p), Store.playlists())
        assertEquals(emptyList<String>(), Store.customTags())
        // The page itself needs no PIN, and a refused request leaves the next one on the connection intact.
        assertTrue(call("GET", "/", pin = null).second.contains("<html"))
        assertEquals(p.id, JSONArray(ok("GET", "/api/playlists")).getJSONObject(0).getString("id"))
    }
}
