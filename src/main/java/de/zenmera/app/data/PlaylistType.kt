package de.zenmera.app.data

/** Art einer gespeicherten Verbindung: Zugangsdaten oder M3U-Link. */
enum class PlaylistType { XTREAM, M3U }
