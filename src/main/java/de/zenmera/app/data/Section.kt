package de.zenmera.app.data

/**
 * Holds one section's categories and entries; errors default to empty.
 */
data class Section(
    val categories: List<Category>,
    val entries: List<Entry>,
    val errors: List<String> = emptyList(),
) {
    // ContentRepo.ALL selects every entry regardless of category
    fun inCategory(id: String): List<Entry> =
        if (id == ContentRepo.ALL) entries else entries.filter { it.categoryId == id }
}
