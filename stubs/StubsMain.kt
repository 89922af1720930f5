// Runs the stand-ins on their own (README, "Stand-ins"): the presenter program (PresenterStub, HTTP
// and UDP discovery) and the update website (UpdateSiteStub), all on 127.0.0.1, until stopped.
// Arguments: [presenterPort=43434] [updatePort=43480] [version=2.1.0] [apk=target/resources.ap_]
// [library=stubs/library.json] [discoveryPort=43433]
package com.beltezo.presenter.remote.stubs

import java.io.File

object StubsMain {
    @JvmStatic
    fun main(args: Array<String>) {
        fun arg(i: Int, default: String) = args.getOrNull(i)?.takeIf { it.isNotBlank() } ?: default
        val presenter = PresenterStub(File(arg(4, "stubs/library.json")))
            .start(arg(0, "43434").toInt(), arg(5, "43433").toInt())
        val site = UpdateSiteStub().start(arg(2, "2.1.0"), File(arg(3, "target/resources.ap_")), arg(1, "43480").toInt())
        Runtime.getRuntime().addShutdownHook(Thread { presenter.stop(); site.stop() })
        println("Presenter stand-in: ${presenter.baseUrl} (discovery on udp 127.0.0.1:${presenter.udpPort})")
        println("Update site stand-in: ${site.baseUrl} (Android remote ${site.version}, apk ${site.apk})")
        println("App settings: -Dpresenter.discovery.address=127.0.0.1 -Dpresenter.update.site=${site.baseUrl}")
        Thread.currentThread().join()
    }
}
