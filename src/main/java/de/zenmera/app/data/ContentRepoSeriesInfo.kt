/*
 * Loads the seasons and episodes of a series entry on the IO dispatcher, reusing a per-playlist
 * cache keyed by the entry key. Only Xtream playlists with a stream id query the server. Every
 * other case yields an empty list, which is cached like a real result. Episode keys are prefixed
 * with the playlist id and take the series' category.
 */
package de.zenmera.app.data

import android.util.Log
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lädt (und cached) die Staffeln/Folgen einer Serie. */
suspend fun ContentRepo.seriesInfo(e: Entry): List<Season> = withContext(Dispatchers.IO) {
    val playlist = Store.get(e.playlistId) ?: return@withContext emptyList()
    val cache = cacheFor(playlist)
    cache.series[e.key]?.let { return@withContext it }
    val seasons = if (playlist.type == PlaylistType.XTREAM && e.streamId != null) {
        val api = XtreamApi(playlist.server, playlist.username, playlist.password, true)
        // Any network or parse failure is rethrown as IOException with an errText message, so
        // nothing is cached and the next call retries.
        try {
            val json = Http.text(api.apiUrl("get_series_info", "&series_id=${e.streamId}"))
            api.parseSeriesInfo(json).map { season ->
                season.copy(episodes = season.episodes.map { ep ->
                    ep.copy(key = "${playlist.id}|${ep.key}", categoryId = e.categoryId, playlistId = playlist.id)
                })
            }
        } catch (ex: Exception) { throw IOException(errText(playlist, ex)) }
    } else emptyList()
    Log.i(ContentRepo.TAG, "[${playlist.name}] Serie ${e.streamId}: ${seasons.size} Staffeln, ${seasons.sumOf { it.episodes.size }} Folgen")
    cache.series[e.key] = seasons
    seasons
}
