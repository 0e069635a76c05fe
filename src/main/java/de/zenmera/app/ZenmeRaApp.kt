package de.zenmera.app

import android.app.Application
import de.zenmera.app.data.ContentRepo
import de.zenmera.app.data.Store
import de.zenmera.app.web.WebAdmin

/** Startet Speicher, Inhalts-Cache, die Web-Verwaltung und die erste Aktualisierung. */
class ZenmeRaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Store.init(this)
        ContentRepo.init(this)
        WebAdmin.start(this)
        ContentRepo.refreshAll("App-Start")
    }
}
