/*
 * Builds one combined section for a single item kind from every enabled playlist's current data.
 * Each playlist's visible categories and entries are appended in playlist order. Per-playlist
 * failures become error strings.
 */
package de.zenmera.app.data

import android.util.Log
import kotlinx.coroutines.launch

/**
 * Führt die Gruppe [kind] aller aktiven Playlisten aus dem vorhandenen Stand zusammen;
 * veraltete Gruppen werden im Hintergrund nachgeladen.
 */
internal suspend fun visibleSection(kind: ItemKind): Section {
    val src = Store.playlists().filter { it.enabled }
    // With two or more enabled playlists, entries are tagged with their playlist name.
    val merge = src.size > 1
    val cats = ArrayList<Category>(); val items = ArrayList<Entry>(); val errs = ArrayList<String>()
    for (p in src) {
        val section = try { rawSection(p, kind) } catch (e: Exception) {
            // A failing playlist is skipped, so the others still merge.
            errs += p.name + ": " + ContentRepo.errText(p, e); continue
        }
        val off = p.disabledCategories
        val stale = ContentLogic.needsReload(section, off)
        // Veraltete Gruppe im Hintergrund nachladen
        if (stale) ContentRepo.scope.launch {
            // This result still uses the stale section; notifyContent announces the fetched data
            // later.
            runCatching { ContentRepo.fetch(p, kind) }
                .onSuccess { ContentRepo.notifyContent(kind) }
                .onFailure { Log.w(ContentRepo.TAG, "Nachladen ${p.name}/$kind fehlgeschlagen: ${ContentRepo.errText(p, it)}") }
        }
        val vis = ContentLogic.visible(section, off, if (merge) p.name else null)
        cats += vis.categories; items += vis.entries
    }
    return Section(cats, items, errs)
}
