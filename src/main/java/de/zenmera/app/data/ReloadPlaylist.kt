package de.zenmera.app.data

import android.util.Log
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Lädt Live, Filme und Serien einer Playlist neu und liefert die gesammelten Fehlermeldungen.
 * Scheitert eine Gruppe, bleiben ihre alten Daten stehen.
 */
internal suspend fun CoroutineScope.reloadPlaylist(
    p: Playlist,
): List<String> {
    // Synchronized because the job started after the live group appends to this list while the
    // loop keeps running on the caller.
    val errors = Collections.synchronizedList(mutableListOf<String>())
    val cache = ContentRepo.cacheFor(p)
    // Zwischengespeicherte M3U-Liste verwerfen
    cache.m3u = null
    // Nach der Live-Gruppe läuft ein weiterer Abruf nebenher; am Ende wird auf ihn gewartet.
    var epgJob: Deferred<*>? = null
    for (kind in listOf(ItemKind.LIVE, ItemKind.MOVIE, ItemKind.SERIES)) {
        RefreshState.update { it.copy(step = "${p.name}: ${ContentRepo.kindLabel(kind)}") }
        val t0 = System.currentTimeMillis()
        try {
            val current = Store.get(p.id)
            val hasFilter = current?.tagFilters?.get(kind.name)?.isNotEmpty() == true
            // Bisherige Kategorien vor dem Abruf merken, aber nur wenn ein Tag-Filter gesetzt ist.
            val knownCategories = if (hasFilter)
                ContentRepo.cached(p, kind)?.categories?.map { it.id }?.toHashSet()
            else null
            val fresh = ContentRepo.fetch(p, kind)
            // Neu aufgetauchte Kategorien anhand der bisherigen Menge ausblenden.
            ContentRepo.autoHideNew(p, kind, knownCategories, fresh)
            // Aktuelle Ausblendliste aus dem Store, sonst die der übergebenen Playlist.
            val disabledNow = Store.get(p.id)?.disabledCategories ?: p.disabledCategories
            val visible = ContentLogic.visible(fresh, disabledNow)
            Log.i(
                ContentRepo.TAG,
                "[${p.name}] ${kind.name}: ${fresh.entries.size} Einträge geladen, " +
                    "${fresh.categories.size} Kategorien (${fresh.excluded.size} ausgeblendet, " +
                    "sichtbar: ${visible.categories.size} Kat./${visible.entries.size} Einträge) " +
                    "in ${System.currentTimeMillis() - t0} ms, " +
                    "Abruf: ${ContentRepo.lastPlan["${p.id}${kind.name}"] ?: "-"}",
            )
            ContentRepo.notifyContent(kind)
            ContentRepo.trim()
        } catch (e: Throwable) {
            // Cancellation must propagate rather than be recorded as a group error, since the
            // catch takes every Throwable.
            if (e is CancellationException) throw e
            Log.w(ContentRepo.TAG,
                "[${p.name}] ${kind.name} FEHLER: ${ContentRepo.errText(p, e)} – alte Daten bleiben")
            errors += "${p.name} ${ContentRepo.kindLabel(kind)}: ${ContentRepo.errText(p, e)}"
        }
        // Counted even on failure, so progress always advances by three per playlist.
        RefreshState.update { it.copy(done = it.done + 1) }
        if (kind == ItemKind.LIVE) {
            // Started once the live group is finished, whether it succeeded or not, and runs on IO
            // alongside the movie and series groups.
            epgJob = async(Dispatchers.IO) {
                refreshEpgSafely(p, cache, errors)
            }
        }
    }
    // Waiting here puts its errors into the result, and await rethrows its failure.
    epgJob?.await()
    // Snapshot copy, so callers never see later additions.
    return errors.toList()
}
