/*
 * Reads the semantics tree of the Compose root under an activity's content view, matches nodes by
 * their joined text, and calls their click or set-text actions. Every read and every action first
 * or afterwards idles the main looper 50 ms, so pending recompositions show before the next
 * lookup.
 */
package com.quaderia.wifisniffer

import android.app.Activity
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/** Reads and clicks the Compose tree of an activity, as compose-ui-test would. */
object Ui {
    private fun nodes(activity: Activity): List<SemanticsNode> {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        // Expects the content view's first child to be the ComposeView, whose first child is the
        // root owner; any other layout fails the cast.
        val compose = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // true asks for the merged tree, so a button's child Text shows up as the clickable node's
        // own text.
        return (compose.getChildAt(0) as RootForTest).semanticsOwner.getAllSemanticsNodes(true)
    }

    /**
     * Several Text values are joined with spaces; a node with none gives "", which texts then
     * drops.
     */
    private fun text(node: SemanticsNode) =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ") { it.text }

    fun texts(activity: Activity): List<String> = nodes(activity).map(::text).filter { it.isNotEmpty() }

    /** Clicks the node labelled [label]; a tab of the bottom bar when [tab]. */
    fun click(activity: Activity, label: String, tab: Boolean = false) {
        // Needs an exact text match, a click action and a tab role equal to the flag, so a tab and
        // a button sharing a label stay apart; the last match wins and no match throws.
        val node = nodes(activity).last {
            text(it) == label && it.config.contains(SemanticsActions.OnClick) &&
                (it.config.getOrNull(SemanticsProperties.Role) == Role.Tab) == tab
        }
        node.config[SemanticsActions.OnClick].action!!()
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(activity: Activity, label: String, value: String) {
        // Unlike click, this matches the label as a substring and takes the first editable node.
        val node = nodes(activity).first { label in text(it) && it.config.contains(SemanticsActions.SetText) }
        node.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
    }
}
