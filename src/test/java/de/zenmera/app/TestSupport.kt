package de.zenmera.app

import android.os.Looper
import de.zenmera.app.data.ContentRepo
import de.zenmera.app.data.Playlist
import de.zenmera.app.data.PlaylistType
import de.zenmera.app.data.Store
import java.nio.file.Path
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import providerstub.ProviderStub

/** The provider stand-in, started once per test JVM on a free loopback port. */
object Provider {
    val url: String by lazy { "http://127.0.0.1:" + ProviderStub.start(0, Path.of("stubs/catalog.txt")).address.port }

    fun xtream(name: String = "Demo", password: String = "demo") =
        Playlist("", name, PlaylistType.XTREAM, server = url, username = "demo", password = password)

    fun m3u(name: String = "Liste") =
        Playlist("", name, PlaylistType.M3U, m3uUrl = "$url/get.php?username=demo&password=demo&type=m3u_plus")
}

/** Runs the main looper (virtual time along with real time) until [cond] holds. */
fun waitFor(what: String, ms: Long = 20_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "Zeit abgelaufen: $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
}

/** Runs the main looper (virtual time along with real time) for [ms], where no condition shows a step is done. */
fun runLooper(ms: Long) = (System.currentTimeMillis() + ms).let { end -> waitFor("$ms ms") { System.currentTimeMillis() > end } }

/** Store and ContentRepo are process-wide objects: each test starts from an empty store. */
fun freshStore() {
    waitFor("laufende Aktualisierung") { !ContentRepo.isRefreshing() }
    Store.playlists().forEach { Store.delete(it.id) }
    Store.setCustomTags(emptyList())
    ProviderStub.HITS.clear()
}
