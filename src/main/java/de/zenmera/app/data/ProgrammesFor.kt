/*
 * Returns upcoming programmes for an entry, preferring cached XMLTV data and falling back to the
 * Xtream short EPG for live streams.
 */
package de.zenmera.app.data

suspend fun programmesFor(e: Entry, maxCount: Int): List<EpgProgram> {
    val p = Store.get(e.playlistId) ?: return emptyList()
    if (!p.enabled) return emptyList()
    val c = ContentRepo.cacheFor(p)
    ContentRepo.loadEpgFromDisk(p)
    val now = System.currentTimeMillis()
    val fromXmltv = e.epgId?.let { c.xmltv[it] }?.filter { it.stop > now }.orEmpty()
    if (fromXmltv.isNotEmpty()) return fromXmltv.take(maxCount)
    if (p.type == PlaylistType.XTREAM && e.kind == ItemKind.LIVE && e.streamId != null) {
        val sid = e.streamId
        val hit = c.shortEpg[sid]
        // Reuse the cached short EPG only if it is under 10 minutes old and holds at least
        // min(maxCount, 2) items; with maxCount 1, one item is enough.
        val list = if (hit != null && now - hit.first < 10 * 60_000L && hit.second.size >= minOf(maxCount, 2)) {
            hit.second
        } else {
            val api = XtreamApi(p.server, p.username, p.password)
            // Requests at least 4 items; a failure gives an empty list, which fails the size check
            // for maxCount above zero and so is fetched again next call.
            val listed = try { api.parseShortEpg(Http.text(api.apiUrl("get_short_epg", "&stream_id=$sid&limit=${maxOf(4, maxCount)}"))) } catch (_: Throwable) { emptyList() }
            c.shortEpg[sid] = now to listed
            listed
        }
        return list.filter { it.stop > now }.take(maxCount)
    }
    return emptyList()
}
