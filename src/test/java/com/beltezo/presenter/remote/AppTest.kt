package com.beltezo.presenter.remote

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.beltezo.presenter.remote.stubs.PresenterStub
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app as a user starts it: the launcher activity of the manifest, the phone's network, the presenter stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    lateinit var pc: PresenterStub
    lateinit var scenario: ActivityScenario<Activity>

    /** Where the presenter stand-in listens; the start command uses the program's usual port. */
    open val port = 0

    @Before fun startApp() {
        Phone.newProcess()
        pc = Phone.presenter(port)
        scenario = launch()
        Phone.giveNetwork()
    }

    /** Opens the app as the launcher does: the manifest's launcher activity. */
    private fun launch(): ActivityScenario<Activity> {
        val app = Phone.app
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(intent, 0).first().activityInfo
        return ActivityScenario.launch(intent.setClassName(app, info.name))
    }

    /** Closes the app and opens it again from the launcher. */
    fun relaunch() {
        scenario.close()
        scenario = launch()
    }

    @After fun stopApp() {
        scenario.close()
        pc.stop()
    }

    /** The node showing [text] (or so described), scrolled into view when a list holds it. */
    fun node(text: String): SemanticsNodeInteraction {
        val matcher = hasText(text) or hasContentDescription(text)
        if (rule.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
            rule.onAllNodes(hasScrollAction()).fetchSemanticsNodes().forEachIndexed { i, _ ->
                runCatching { rule.onAllNodes(hasScrollAction())[i].performScrollToNode(matcher) }
            }
        }
        return rule.onAllNodes(matcher)[0]
    }

    fun click(text: String) {
        node(text).performClick()
        rule.waitForIdle()
    }

    /** Picks [entry] from the top bar's overflow menu, moving the clock by [step] until it shows. */
    fun menu(entry: String, step: Duration = Duration.ZERO) {
        click("More")
        waitFor(entry, step)
        click(entry)
    }

    /** Taps the stand-in as the connect screen lists it and waits until online (the OBS button shows only then). */
    fun connect(step: Duration) {
        waitFor(pc.baseUrl, step)
        click(pc.baseUrl)
        waitFor("Open OBS", step)
    }

    /** Opens the library drawer at [tab]. */
    fun drawer(tab: String) {
        click("Menu")
        click(tab)
    }

    fun type(text: String) = rule.onAllNodes(hasSetTextAction())[0].performTextInput(text)

    /** Lets the app's work come back until [text] shows, moving the clock by [step] each turn. */
    fun waitFor(text: String, step: Duration = Duration.ZERO) = waitUntil("'$text' to show", step) { shows(text) }

    fun waitUntil(what: String, step: Duration = Duration.ZERO, done: () -> Boolean) {
        Phone.waitFor(what, step) { rule.waitForIdle(); done() }
    }

    fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()

    /** Every text on the screen. */
    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            n.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::walk)
        return out
    }
}
