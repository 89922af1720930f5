package com.beltezo.presenter.remote

import android.app.Application
import android.net.ConnectivityManager
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.beltezo.presenter.remote.data.LanNetwork
import com.beltezo.presenter.remote.stubs.PresenterStub
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.Shadows.shadowOf

/** What a phone gives the app under Robolectric: its network, and time for the app's work to come back. */
object Phone {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    init {
        // Discovery probes this machine only, and the update check asks no outside site.
        System.setProperty("presenter.discovery.address", "127.0.0.1")
        if (System.getProperty("presenter.update.site") == null) System.setProperty("presenter.update.site", "http://127.0.0.1:9/")
    }

    /** The presenter stand-in on [port] (0: a free one), answering discovery on its usual UDP port. */
    fun presenter(port: Int = 0): PresenterStub = PresenterStub(File("stubs/library.json")).start(port)

    /** What the operator at the PC does: a command to the presenter stand-in's API. */
    fun pcDoes(pc: PresenterStub, command: String) {
        val c = URL(pc.baseUrl + "api/" + command).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(ByteArray(0)) }
        check(c.responseCode == 200) { "$command: ${c.responseCode}" }
    }

    /**
     * What a new process starts from, as each test's app does: Robolectric keeps statics between tests, so
     * the network tracker and the default view-model factory (which holds the first test's Application) are reset.
     */
    fun newProcess() {
        fun field(c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }
        field(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance").set(null, null)
        val lan = LanNetwork::class.java
        field(lan, "started").set(null, false)
        (field(lan, "networks").get(null) as MutableSet<*>).clear()
        (field(lan, "_current").get(null) as MutableStateFlow<Any?>).value = null
        (field(lan, "_available").get(null) as MutableStateFlow<Boolean>).value = false
    }

    /** Hands the app's network requests Robolectric's active network, as a phone on Wi-Fi does. */
    fun giveNetwork() {
        LanNetwork.start(app)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).networkCallbacks.toList().forEach { it.onAvailable(cm.activeNetwork!!) }
    }

    /** Runs the main looper (and [step] of its clock each turn) until [done] holds. */
    fun waitFor(what: String, step: Duration = Duration.ZERO, timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(step)
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }
}
