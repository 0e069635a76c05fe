package de.zenmera.app.data

/** Eine Kategorie (Gruppe) eines Providers; im Cache mit Playlist und Art präfixiert. */
data class Category(val id: String, val name: String)
