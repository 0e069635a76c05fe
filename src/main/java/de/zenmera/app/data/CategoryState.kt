package de.zenmera.app.data

/** Schalter-Zustand einer Kategorie; count -1 = ausgeschlossen und ohne geladene Einträge. */
data class CategoryState(
    val key: String,
    val kind: ItemKind,
    val name: String,
    val disabled: Boolean,
    val count: Int,
)
