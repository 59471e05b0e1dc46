/*
 * Base for Robolectric UI tests that run MainActivity against a fresh StubServer. A rule chain
 * starts the server and writes base URL, language and credentials into Preferences before the
 * compose rule launches the activity, then stops the server afterwards. The helpers look nodes up
 * by text or content description, wait up to ten seconds, then click, type, press back, hand the
 * activity a VIEW intent, or read the link of the last activity it started. Launch is a test run
 * by hand: it replays steps from system properties, waits for the screen to settle, prints its
 * texts, and can save a PNG of it.
 */
package org.cyvolor.shikiapp

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import org.cyvolor.shikiapp.utils.Preferences
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

/** MainActivity against a fresh stand-in of the site, signed in as Reader unless [signedIn] is false. */
abstract class AppTest(private val signedIn: Boolean = true) {
    /**
     * Assigned in before(), so it may only be read once the chain has started.
     */
    lateinit var stub: StubServer
    /**
     * This rule is not annotated itself; it runs only as the inner part of chain.
     */
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            stub = StubServer()
            Preferences.init(ApplicationProvider.getApplicationContext())
            Preferences.baseUrl = stub.url
            Preferences.language = "en"
            Preferences.token = if (signedIn) "token-1" else null
            // The signed-out state mirrors the app's own sign-out: no token, and user -1.
            Preferences.userId = if (signedIn) 1 else -1
        }

        override fun after() = stub.close()
    }).around(rule)

    /**
     * Also matching content descriptions lets icons be found by their description; substring
     * allows partial matches.
     */
    private fun matcher(text: String, substring: Boolean = false) = hasText(text, substring) or hasContentDescription(text)

    /**
     * waitUntil throws a timeout exception after ten seconds, which fails the test.
     */
    fun waitText(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodes(matcher(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Uses the unmerged tree so each Text node is listed on its own; a node holding several
     * strings is joined with spaces.
     */
    fun texts() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].joinToString(" ") }

    /**
     * Counts only text on the merged tree, not content descriptions, unlike matcher.
     */
    fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    fun gone(text: String) = rule.waitUntil(10_000) { count(text) == 0 }

    /**
     * When several nodes match, the first in tree order is clicked; waitForIdle lets the resulting
     * recomposition and navigation settle before the next step.
     */
    fun click(text: String, substring: Boolean = false) {
        waitText(text, substring)
        rule.onAllNodes(matcher(text, substring))[0].performClick()
        rule.waitForIdle()
    }

    fun clicks(vararg texts: String) = texts.forEach { click(it) }

    /** Types into the field with [label], or the first field for "". */
    fun type(label: String, text: String) {
        // hasText also matches a field's label, which is how a labelled field is chosen.
        val field = if (label.isEmpty()) hasSetTextAction() else hasSetTextAction() and hasText(label)
        rule.waitUntil(10_000) { rule.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(field)[0].performTextInput(text)
    }

    /** Clicks the [n]th clickable from the right (left when negative) in or beside [text], or in the top row. */
    fun clickNear(text: String?, n: Int = 0) {
        // With no text there is nothing to wait for, so it waits for idle so that the top row is
        // laid out.
        text?.let { waitText(it) } ?: rule.waitForIdle()
        val clickable = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        // The reference row is the topmost node showing the text, or the topmost clickable when
        // text is null, which is the top bar.
        val row = text?.let { rule.onAllNodesWithText(it).fetchSemanticsNodes().minBy { node -> node.boundsInRoot.top }.boundsInRoot }
            ?: clickable.minBy { it.boundsInRoot.top }.boundsInRoot
        // It first takes clickables inside a node with that text; if there are none, it takes
        // clickables that overlap the row vertically and, when text is given, lie to its right.
        // The result is ordered rightmost first.
        val nodes = text?.let { rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasText(it))).fetchSemanticsNodes() }.orEmpty()
            .ifEmpty { clickable.filter { it.boundsInRoot.let { b -> b.top < row.bottom && b.bottom > row.top && (text == null || b.left > row.right) } } }
            .sortedByDescending { it.boundsInRoot.right }
        // A negative n counts from the left end: with four nodes, n = -1 gives index 3, the
        // leftmost. An index outside the list throws.
        val id = nodes[if (n < 0) nodes.size + n else n].id
        // The fetched nodes cannot be clicked directly, so the node is found again by its
        // semantics id.
        rule.onNode(SemanticsMatcher("id $id") { it.id == id }).performClick()
        rule.waitForIdle()
    }

    fun back() {
        Espresso.pressBack()
        rule.waitForIdle()
    }

    /**
     * Runs on the UI thread as onNewIntent would for a link opened while the app is running.
     */
    fun deliver(link: String) = rule.runOnUiThread {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    /** The link last handed to another app. */
    fun startedLink(): String? = shadowOf(rule.activity).nextStartedActivity?.dataString
}

/** The start command (not a *Test): `mvn test -Dtest=Launch [-Dlink=URL] [-Dsteps="Text|Label=typed"] [-Dshot=out.png]`. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch : AppTest(signedIn = false) {
    @Test
    fun start() {
        rule.waitForIdle()
        System.getProperty("link")?.let { deliver(it) }
        // For example, "Profile|Authorization code=code-1" clicks Profile, then types code-1 into
        // the field labelled "Authorization code". Empty pieces are dropped, and only the first
        // '=' splits label from text.
        System.getProperty("steps").orEmpty().split('|').filter { it.isNotEmpty() }.forEach { step ->
            if ('=' in step) type(step.substringBefore('='), step.substringAfter('=')) else click(step)
            // Drains every activity started by the step and prints its link.
            generateSequence { startedLink() }.forEach { println("Link handed on: $it") }
        }
        // Waits until nothing loads and the screen has stayed the same for three seconds.
        val loading = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
        var last = texts()
        var stable = 0
        for (second in 1..30) {
            Thread.sleep(1000)
            rule.waitForIdle()
            // stable counts consecutive seconds with unchanged texts and no progress indicator;
            // any change resets it to 0. So after a change in second 5, the loop ends at second 8,
            // or at 30 at the latest.
            stable = if (texts() == last && rule.onAllNodes(loading).fetchSemanticsNodes().isEmpty()) stable + 1 else 0
            last = texts()
            if (stable == 3) break
        }
        println("Texts on screen:\n  " + last.joinToString("\n  "))
        System.getProperty("shot")?.let { name ->
            File(name).outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: " + File(name).absolutePath)
        }
    }
}
