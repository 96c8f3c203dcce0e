package jobs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import network.idleMainUntil
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper with the clock moving on (Compose frames and animations), [ms] at most, until [done]. */
fun idleFrames(ms: Long = 5_000, done: () -> Boolean) =
    idleMainUntil(ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }

/** The Compose semantics nodes (merged) that the Compose views under [root] show. */
fun nodes(root: View): List<SemanticsNode> {
    fun find(v: View): List<AbstractComposeView> = if (v is AbstractComposeView) listOf(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { find(g.getChildAt(it)) } }.orEmpty()
    return find(root).filter { it.childCount > 0 }
        .flatMap { (it.getChildAt(0) as ViewRootForTest).semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
}

/** The texts a node shows, and its content descriptions (an icon's label). */
fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

fun node(root: View, text: String) = nodes(root).firstOrNull { text in it.texts() }

/** Clicks the node showing [text], once it shows and is enabled. */
fun click(root: View, text: String) {
    idleFrames { node(root, text)?.config?.getOrNull(SemanticsProperties.Disabled) == null && node(root, text) != null }
    node(root, text)!!.config[SemanticsActions.OnClick].action!!.invoke()
}

/** Types [text] into the first text field shown. */
fun type(root: View, text: String) {
    idleFrames { nodes(root).any { SemanticsActions.SetText in it.config } }
    nodes(root).first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
}
