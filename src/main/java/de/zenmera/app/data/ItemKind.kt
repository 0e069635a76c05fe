/*
 * Kinds of catalogue item; M3uParser.kindOf returns LIVE, MOVIE or EPISODE.
 */
package de.zenmera.app.data

enum class ItemKind { LIVE, MOVIE, SERIES, EPISODE }
