package de.zenmera.app.data

import java.net.URLEncoder

/**
 * Reine Inhaltslogik fürs Repository, ohne Android-Context. Enthält die Filterung gesperrter
 * Kategorien, den Aufbau des Sektions-Caches, die netzlose Ableitung sichtbarer Sektionen und das
 * Bereinigen von Fehlermeldungen.
 */
object ContentLogic {

    /** Höchstzahl behaltener Kategorien, bis zu der pro Kategorie geladen wird. */
    const val PER_CATEGORY_LIMIT = 20

    /**
     * Episodes belong to the series section, so filter keys and cache prefixes for EPISODE use
     * SERIES.
     */
    fun sectionKind(kind: ItemKind): ItemKind = if (kind == ItemKind.EPISODE) ItemKind.SERIES else kind

    /** Liefert den Teil der Kategorie-ID nach dem ersten '|' oder null, wenn keiner vorhanden ist. */
    fun categoryKey(categoryId: String): String? =
        categoryId.indexOf('|').takeIf { it >= 0 }?.let { categoryId.substring(it + 1) }

    /** Filtert die gesperrten Kategorie-Schlüssel auf die jeweilige Sektion (SERIES deckt EPISODE ab). */
    fun hiddenOfKind(hidden: Set<String>, kind: ItemKind): Set<String> {
        // The trailing '|' stops one section name from matching a longer name that starts with it.
        val prefix = sectionKind(kind).name + "|"
        return hidden.filterTo(HashSet()) { it.startsWith(prefix) }
    }

    /**
     * Plant das Pro-Kategorie-Laden: liefert die zu behaltenden Kategorie-IDs oder null für den
     * Gesamt-Abruf (bei Live, ohne gesperrte Kategorien der Sektion oder bei mehr als
     * [PER_CATEGORY_LIMIT] behaltenen Kategorien).
     */
    fun perCategoryPlan(kind: ItemKind, rawCategoryIds: List<String>, hidden: Set<String>): List<String>? {
        if (sectionKind(kind) == ItemKind.LIVE) return null
        val s = sectionKind(kind).name
        val hiddenKeys = hiddenOfKind(hidden, kind)
        if (hiddenKeys.isEmpty()) return null
        // Hidden keys have the form "SERIES|7" while raw provider IDs are bare, e.g. "7", so the
        // section name is prepended before the lookup.
        val keep = rawCategoryIds.filter { s + "|" + it !in hiddenKeys }
        // With 21 kept categories this returns null and the whole section is fetched at once.
        return keep.takeIf { it.size <= PER_CATEGORY_LIMIT }
    }

    /** True, wenn eine beim Aufbau des Caches ausgeschlossene Kategorie inzwischen nicht mehr gesperrt ist. */
    fun needsReload(cached: CachedSection, hidden: Set<String>): Boolean =
        cached.excluded.any { it !in hidden }

    /**
     * Leitet eine Sicht aus dem Cache ab, ohne Netz. Lässt Einträge und Kategorien gesperrter
     * Kategorien sowie Kategorien ohne Einträge weg. [nameSuffix] wird mit " · " an jeden
     * Kategorienamen angehängt.
     */
    fun visible(cached: CachedSection, hidden: Set<String>, nameSuffix: String? = null): Section {
        // categoryKey turns "pl|SERIES|7" into "SERIES|7", the same form as the hidden keys.
        // Entries whose ID has no '|' always stay.
        val entries = cached.entries.filter { val k = categoryKey(it.categoryId); k == null || k !in hidden }
        val shownIds = entries.mapTo(HashSet()) { it.categoryId }
        val categories = cached.categories
            .filter { it.id in shownIds && categoryKey(it.id) !in hidden }
            .map { cat -> if (nameSuffix != null) cat.copy(name = cat.name + " · " + nameSuffix) else cat }
        return Section(categories, entries)
    }

    /**
     * Baut den Cache einer Sektion aus rohen Provider-Daten. Kategorie-IDs werden mit Playlist und
     * Sektion präfixiert, Eintrags-Schlüssel mit der Playlist; Einträge ohne bekannte Kategorie
     * bekommen eine Kategorie namens [noGroupName]. Einträge gesperrter Kategorien werden ausgelassen.
     */
    fun build(
        playlistId: String,
        kind: ItemKind,
        rawCats: List<Category>,
        rawEntries: List<Entry>,
        hidden: Set<String>,
        now: Long,
        noGroupName: String,
    ): CachedSection {
        val s = playlistId + "|" + sectionKind(kind).name + "|"
        val hiddenKeys = hiddenOfKind(hidden, kind)
        val idCache = HashMap<String, String>()
        fun prefixedId(provId: String): String = idCache.getOrPut(provId) { s + provId }
        val entries = rawEntries.map { it.copy(key = playlistId + "|" + it.key, categoryId = prefixedId(it.categoryId), playlistId = playlistId) }
        // If the provider repeats a category ID, the first occurrence is kept.
        val categories = rawCats.map { it.copy(id = prefixedId(it.id)) }.distinctBy { it.id }.toMutableList()
        val catIds = categories.mapTo(HashSet()) { it.id }
        // Each entry category missing from the provider list gets its own category, and all of
        // them share the name noGroupName.
        entries.map { it.categoryId }.distinct().filter { it !in catIds }.forEach { orphan ->
            categories.add(Category(orphan, noGroupName)); catIds.add(orphan)
        }
        // Die Kategorieliste bleibt vollständig; der Eintrags-Cache enthält nur Einträge erlaubter Kategorien.
        val kept = entries.filter { val k = categoryKey(it.categoryId); k == null || k !in hiddenKeys }
        // The hidden keys are stored as excluded so needsReload can notice when one is unhidden
        // later.
        return CachedSection(categories, kept, hiddenKeys, now)
    }

    /** Führt die sichtbaren Teile mehrerer Playlisten (alle von der Art [kind]) zu einer Sektion zusammen. */
    fun merge(kind: ItemKind, parts: List<Section>): Section = Section(
        parts.flatMap { it.categories },
        parts.flatMap { it.entries },
        parts.flatMap { it.errors },
    )

    /**
     * Bereinigt eine Fehlermeldung: ersetzt jedes Geheimnis ab zwei Zeichen sowohl roh als auch
     * URL-kodiert durch "***".
     */
    fun sanitize(msg: String, vararg secrets: String): String {
        var out = msg
        secrets.forEach { secret ->
            if (secret.length >= 2) {
                out = out.replace(secret, "***")
                // Form encoding turns "a b&c" into "a+b%26c", so URLs in the message are masked
                // too.
                val enc = URLEncoder.encode(secret, "UTF-8")
                if (enc != secret) out = out.replace(enc, "***")
            }
        }
        return out
    }
}
