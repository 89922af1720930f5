package com.beltezo.presenter.remote

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.beltezo.presenter.remote.stubs.PresenterStub
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start command (README): starts the presenter stand-in on 127.0.0.1:43434 (discovery on UDP
 * 43433), launches the launcher activity from the manifest inside Robolectric, gives it the phone's
 * network and runs a script of steps separated by ';':
 *   click:TEXT (tap the node showing TEXT) | type:TEXT (type into the first text field) |
 *   idle:MS (let MS milliseconds pass) | dump (print the screen's texts) |
 *   shot:NAME (PNG in target/screenshots, where Robolectric's native graphics exist: x86-64)
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppLauncher {
    @Test
    fun launch() {
        val script = System.getProperty("launch.script").orEmpty()
        val pc = PresenterStub(File("stubs/library.json")).start()
        val ctx = Phone.app
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName)
        val info = ctx.packageManager.queryIntentActivities(intent, 0).first().activityInfo
        println("launcher activity: ${info.name}; presenter stand-in at ${pc.baseUrl}")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.name) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls, intent.setClassName(ctx, info.name)).setup().get()
        Phone.giveNetwork()
        val decor = activity.window.decorView
        for (step in script.split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val (cmd, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (cmd) {
                "click" -> nodes(decor).firstOrNull { n ->
                    n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == arg } == true &&
                        n.config.getOrNull(SemanticsActions.OnClick) != null
                }?.config?.get(SemanticsActions.OnClick)?.action?.invoke()
                    ?: nodes(decor).firstOrNull { n ->
                        n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(arg) == true
                    }?.let { n -> generateSequence(n) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null } }
                        ?.config?.get(SemanticsActions.OnClick)?.action?.invoke()
                    ?: error("nothing to click shows '$arg'; texts: ${texts(decor)}")
                "type" -> nodes(decor).first { it.config.getOrNull(SemanticsActions.SetText) != null }
                    .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(arg))
                "idle" -> {
                    val ms = arg.ifEmpty { "0" }.toLong()
                    val end = System.currentTimeMillis() + ms
                    Phone.waitFor("idle", Duration.ofMillis(50), ms + 5_000) { System.currentTimeMillis() >= end }
                }
                "dump" -> println("texts: ${texts(decor)}")
                "shot" -> if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
                    val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                    decor.draw(Canvas(bmp))
                    val f = File("target/screenshots/$arg.png").apply { parentFile.mkdirs() }
                    f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("shot ${f.path}")
                } else println("shot $arg: no native graphics on this machine")
                else -> error("unknown step '$step'")
            }
            Phone.waitFor("settle", Duration.ofMillis(100), 60_000) { true }
        }
        pc.stop()
    }

    private fun nodes(root: View): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        fun walkView(v: View) {
            if (v is ViewRootForTest) walk(v.semanticsOwner.rootSemanticsNode)
            if (v is ViewGroup) for (i in 0 until v.childCount) walkView(v.getChildAt(i))
        }
        walkView(root)
        return out
    }

    private fun texts(root: View) = nodes(root).flatMap { n ->
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[${it.text}]") } ?: emptyList())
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
