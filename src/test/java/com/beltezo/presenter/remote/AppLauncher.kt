package com.beltezo.presenter.remote

import android.graphics.Bitmap
import android.graphics.Canvas
import com.beltezo.presenter.remote.data.PresenterApi
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore

/**
 * The start command (README): starts the presenter stand-in on 127.0.0.1:43434 (discovery on UDP
 * 43433), launches the launcher activity of the manifest inside Robolectric with the phone's network,
 * and runs a script of steps separated by ';':
 *   click:TEXT (tap what shows TEXT) | type:TEXT (type into the first text field) |
 *   idle:MS (let MS milliseconds pass) | dump (print the screen's texts) |
 *   shot:NAME (PNG in target/screenshots, where Robolectric's native graphics exist: x86-64)
 */
class AppLauncher : AppTest() {
    override val port = PresenterApi.DEFAULT_PORT

    @Test
    fun launch() {
        println("presenter stand-in at ${pc.baseUrl}")
        for (step in System.getProperty("launch.script").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val (cmd, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (cmd) {
                "click" -> click(arg)
                "type" -> type(arg)
                "idle" -> {
                    val end = System.currentTimeMillis() + arg.toLong()
                    waitUntil("time", Duration.ofMillis(50)) { System.currentTimeMillis() >= end }
                }
                "dump" -> println("texts: ${texts()}")
                "shot" -> if (System.getProperty("robolectric.graphicsMode") == "NATIVE") scenario.onActivity {
                    val decor = it.window.decorView
                    val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                    decor.draw(Canvas(bmp))
                    val f = File("target/screenshots/$arg.png").apply { parentFile!!.mkdirs() }
                    f.outputStream().use { out -> bmp.compress(Bitmap.CompressFormat.PNG, 100, out) }
                    println("shot ${f.path}")
                } else println("shot $arg: no native graphics on this machine")
                else -> error("unknown step '$step'")
            }
        }
    }

    companion object {
        /** mvn -B test-compile exec:exec@launch -Dlaunch.script='dump;click:Demo library;dump' */
        @JvmStatic
        fun main(args: Array<String>) {
            if (args.isNotEmpty()) System.setProperty("launch.script", args[0])
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            if (System.getProperty("os.arch") in setOf("amd64", "x86_64")) System.setProperty("robolectric.graphicsMode", "NATIVE")
            val r = JUnitCore.runClasses(AppLauncher::class.java)
            r.failures.forEach { println(it.trace) }
            System.exit(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
