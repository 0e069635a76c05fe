/*
 * Runs a full refresh: it first loads and announces the caches already on disk, then reloads every
 * enabled playlist in parallel. Progress and collected errors are published through RefreshState.
 * The refreshing flag is reset at the end, whatever the outcome.
 */
package de.zenmera.app.data

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

suspend fun CoroutineScope.refreshAll(reason: String) {
    try {
        val start = System.currentTimeMillis()
        ContentRepo.cleanupDisk()
        val active = Store.playlists().filter { it.enabled }
        val disabledCount = Store.playlists().size - active.size
        Log.i(ContentRepo.TAG, "Refresh START ($reason): ${active.size} aktive Playlist(s), $disabledCount deaktiviert (werden nicht geladen)")
        // The progress total assumes four steps per active playlist, so 3 playlists give 12.
        RefreshState.update { RefreshState.State(true, 0, active.size * 4, "Start") }
        // Vorhandene Caches von der Platte laden und melden, bevor die Playlists neu geladen werden.
        for (p in active) {
            for (kind in listOf(ItemKind.LIVE, ItemKind.MOVIE, ItemKind.SERIES)) {
                // LIVE is always read from disk; MOVIE and SERIES only when their in-use count is
                // positive.
                if (kind == ItemKind.LIVE || (ContentRepo.inUse[kind] ?: 0) > 0) ContentRepo.cached(p, kind)
            }
        }
        active.forEach(ContentRepo::loadEpgFromDisk)
        for (kind in listOf(ItemKind.LIVE, ItemKind.MOVIE, ItemKind.SERIES)) ContentRepo.notifyContent(kind)
        ContentRepo.notifyEpg()
        // Each playlist reloads in its own async child of this scope, and their error lists are
        // merged.
        val errors = active.map { p -> async { reloadPlaylist(p) } }.awaitAll().flatten()
        val secs = (System.currentTimeMillis() - start) / 1000.0
        val tail = if (errors.isEmpty()) "" else " → " + errors.joinToString(" | ")
        Log.i(ContentRepo.TAG, "Refresh ENDE nach ${secs}s, Fehler: ${errors.size}$tail")
        // Marks the refresh finished, with done set to total.
        RefreshState.update { it.copy(false, it.total, it.total, "", System.currentTimeMillis(), errors) }
    } catch (t: Throwable) {
        Log.e(ContentRepo.TAG, "Refresh abgebrochen: ${t.javaClass.simpleName}")
        RefreshState.update {
            // Keeps the progress reached so far and appends an abort message to the earlier
            // errors.
            it.copy(false, it.done, it.total, it.step, System.currentTimeMillis(), it.errors + "Aktualisierung abgebrochen")
        }
    } finally {
        ContentRepo.refreshing.set(false)
    }
}
