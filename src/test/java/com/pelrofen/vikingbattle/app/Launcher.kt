/*
 * Starts the program as Android would: MainActivity under the real VikingBattleApplication, with
 * Robolectric as the device. It prints the texts on the screen ([..] marks what can be tapped)
 * and saves a screenshot, then takes the taps given by visible text in -Dtaps, separated by ';'
 * ("back" presses Back), printing and saving the screen after each one:
 *   mvn -q test -Dtest=Launcher -Dtaps="СВОБОДНАЯ БИТВА;РАССТАВИТЬ ФЛОТ"
 * Screenshots go to target/launcher-N.png (or -Dshots=DIR; the main window, dialogs are printed
 * only).
 */
package com.pelrofen.vikingbattle.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelrofen.vikingbattle.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Wider screens keep Robolectric from ever getting idle once a dialog is open.
@Config(qualifiers = "w320dp-h800dp")
class Launcher {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun launch() {
        val taps = System.getProperty("taps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        show(0, "start")
        taps.forEachIndexed { index, tap ->
            if (tap.equals("back", ignoreCase = true)) {
                rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            } else {
                val exact = rule.onAllNodesWithText(tap)
                val nodes = if (exact.fetchSemanticsNodes().isNotEmpty()) exact else rule.onAllNodesWithText(tap, substring = true)
                if (nodes.fetchSemanticsNodes().isEmpty()) {
                    println("== no text \"$tap\" on the screen; stopping")
                    return
                }
                runCatching { nodes.onFirst().performScrollTo() }
                nodes.onFirst().performClick()
            }
            rule.waitForIdle()
            show(index + 1, tap)
        }
    }

    private fun show(step: Int, title: String) {
        println("== screen $step (after: $title)")
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root -> print(root) }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("shots") ?: "target", "launcher-$step.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot ${file.absolutePath}")
    }

    private fun print(node: SemanticsNode) {
        val config = node.config
        val words = listOfNotNull(
            config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            config.getOrNull(SemanticsProperties.EditableText)?.let { "\"$it\"" },
            config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        ).filter { it.isNotBlank() }
        if (words.isNotEmpty()) {
            val line = words.joinToString(" ").replace('\n', ' ')
            val off = if (config.contains(SemanticsProperties.Disabled)) " (off)" else ""
            println(if (config.contains(SemanticsActions.OnClick)) "  [$line]$off" else "  $line")
        }
        node.children.forEach { print(it) }
    }
}
