/*
 * Runs one activity of the app under Robolectric so its screen can be inspected from a shell.
 * run() reads the activity class and the server URL from system properties, then stores the URL
 * and rebuilds the API service before the launch. It may click a text, then drains the main
 * looper, prints the view and semantics tree and draws the decor view into a PNG. click and dump
 * both walk the views depth-first and share nodes() to flatten a Compose semantics tree. main runs
 * the class through JUnitCore and turns the result into the process exit code.
 */
package galriro.net.ais_tna

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import galriro.net.TnaAPIServerInterface
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import kotlin.system.exitProcess

/**
 * "Starts the program" without a device: runs one activity inside Robolectric (NATIVE graphics),
 * prints what is on screen (view texts and Compose semantics) and writes a PNG. The server URL
 * setting is pointed at app.server first (the stand-in server on this machine).
 *   mvn -q test-compile exec:exec@run-app [-Dapp.activity=galriro.net.ais_tna.MainActivity] [-Dapp.click="Prijava"]
 *       [-Dapp.server=http://127.0.0.1:8080/]
 * Not a test: the surefire run skips it (name does not end in Test).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RunApp {
    @Test
    fun run() {
        val name = System.getProperty("app.activity", "galriro.net.ais_tna.StartActivity")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(name) as Class<out Activity>
        val server = System.getProperty("app.server", "http://127.0.0.1:8080/")
        val app = TnaApplication.appContext
        // The URL goes into the setting and into the API service, so both use the same server
        // before the activity starts.
        TnaApplication.encryptedSharedPreferences.putString(app.getString(R.string.PREF_KEY_SERVER_URL), server)
        TnaAPIServerInterface.updateApiServiceWithNewUrl(server, app)
        ActivityScenario.launch(cls).use { scenario ->
            scenario.onActivity { activity ->
                System.getProperty("app.click")?.takeIf { it.isNotEmpty() }?.let { click(activity.window.decorView, it) }
                // Runs the work posted to the main looper, including whatever the click triggered,
                // before anything is printed or drawn.
                ShadowLooper.idleMainLooper()
                val root = activity.window.decorView
                dump(root, 0)
                // createBitmap needs a non-zero width and height, so this step relies on the decor
                // view having been laid out.
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val out = File("target/screenshots/run-${cls.simpleName}.png")
                // The path is relative to the working directory, and mkdirs creates
                // target/screenshots when it does not exist.
                out.parentFile.mkdirs()
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: ${out.absolutePath}")
            }
        }
    }

    private fun click(view: View, text: String): Boolean {
        // A plain view matches on its text ignoring case. Its performClick result is returned as
        // it is, which ends the search either way.
        if (view is TextView && view.text.toString().equals(text, ignoreCase = true)) return view.performClick()
        if (view is ViewRootForTest) {
            // In Compose the match is exact and case-sensitive, and the first node in pre-order
            // wins.
            val node = nodes(view.semanticsOwner.unmergedRootSemanticsNode).firstOrNull { n ->
                n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
            }
            var target = node
            // A text node often has no click action of its own, so the walk climbs to the nearest
            // ancestor that has OnClick.
            while (target != null && target.config.getOrNull(androidx.compose.ui.semantics.SemanticsActions.OnClick) == null) {
                target = target.parent
            }
            target?.config?.getOrNull(androidx.compose.ui.semantics.SemanticsActions.OnClick)?.action?.invoke()
            // Returns true once a clickable ancestor was found, whatever the action did. If none
            // was found, the search goes on into the child views.
            if (target != null) return true
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) if (click(view.getChildAt(i), text)) return true
        return false
    }

    /**
     * Flattens the tree in pre-order, so a node comes before its descendants; this decides which
     * match click takes first.
     */
    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    private fun dump(view: View, depth: Int) {
        // Each level adds two spaces, and Compose entries get two more below their root view's
        // line.
        val pad = "  ".repeat(depth)
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("$pad${view.javaClass.simpleName}$text")
        if (view is ViewRootForTest) {
            nodes(view.semanticsOwner.unmergedRootSemanticsNode).forEach { n ->
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { println("$pad  [compose text] \"${it.text}\"") }
                n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("$pad  [compose icon] $it") }
            }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), depth + 1)
    }

    companion object {
        @BeforeClass @JvmStatic
        fun installHostKeyStore() = HostKeyStore.install()

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(RunApp::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit code is 0 only when the run passed, and the trace of each failure is
            // printed first.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
