/*
 * Returns the in-memory or disk section, fetching it only on a miss.
 */
package de.zenmera.app.data

internal suspend fun rawSection(p: Playlist, kind: ItemKind): CachedSection =
    ContentRepo.cached(p, kind) ?: ContentRepo.fetch(p, kind)
