package de.zenmera.app.data

/**
 * Groups entries by categoryId; entries without a category share the null key.
 */
class CategoryStatesGrouping(private val source: Iterable<Entry>) : Grouping<Entry, String?> {
    override fun sourceIterator(): Iterator<Entry> = source.iterator()
    override fun keyOf(element: Entry): String? = element.categoryId
}
