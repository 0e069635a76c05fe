/*
 * Loads a section over the network, caches it in memory and, best effort, on disk, returning it.
 */
package de.zenmera.app.data

internal suspend fun loadAndCacheSection(p: Playlist, c: ContentRepo.Cache, kind: ItemKind, key: String): CachedSection =
    try {
        val current = Store.get(p.id) ?: p
        val sec = ContentRepo.loadNet(current, c, kind)
        c.sections[kind] = sec
        ContentRepo.sectionFile(p, kind)?.let { file ->
            runCatching { ContentRepo.writeAtomic(file) { out -> CacheCodec.writeSection(out, c.sig, sec) } }
        }
        sec
    } finally {
        // Runs on success and on failure, so the key never stays in the in-flight set.
        synchronized(ContentRepo.inflight) { ContentRepo.inflight.remove(key) }
    }
