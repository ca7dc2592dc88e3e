// The start: does the host's part for the app under Robolectric (not a test; surefire skips it by its name).
// It starts the server stand-in, launches the manifest's launcher activity and reads commands from standard input:
//   java @target/robolectric-run.args start.AppStart        (after `mvn -q test-compile`; type `help`)
package start

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubdevice.Device
import java.io.File
import java.net.URL
import java.security.Security
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Robolectric's runner gives run an Android environment, and native graphics mode lets screenshot
 * draw the views' real pixels; main runs the class through JUnitCore, so run holds the whole
 * interactive session.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Activities the session has opened, oldest first, each with the for-result request that
     * started it (null for the launcher), so that when one finishes its result can go to the one
     * below; top reads the last entry and throws when the list is empty.
     */
    private val stack = ArrayList<Pair<ActivityController<out Activity>, ShadowActivity.IntentForResult?>>()
    /**
     * The paused and stopped activity that started a screen outside the app for a result, with
     * that intent, kept until answerSettings returns to it.
     */
    private var pendingOutside: Pair<ActivityController<out Activity>, Intent>? = null
    /**
     * The activity that asked for permissions and its request intent, kept until grant or deny
     * answers them.
     */
    private var pendingPermission: Pair<Activity, Intent>? = null
    /**
     * Lets a toast print only when its text differs from the last one printed, so the same toast
     * text twice in a row prints once.
     */
    private var lastToast: String? = null
    /**
     * Each WebView and URL pair that has already had its title fetched and delivered, so each page
     * gets its title once.
     */
    private val titled = HashSet<Pair<WebView, String>>()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    /**
     * The network info at start, which network on puts back.
     */
    private val connected = connectivity.activeNetworkInfo
    /**
     * The jdk.net.hosts.file property must be set, or building this File fails; its text is read
     * once so that network on and the end of run can restore it.
     */
    private val hosts = File(System.getProperty("jdk.net.hosts.file"))
    private val hostsText = hosts.readText()

    private val top get() = stack.last().first.get()

    @Test
    fun run() {
        stubserver.StubServer.ensureStarted()
        Device.setUp(app)
        // The launcher intent is null when the manifest declares no launcher activity, and the !!
        // then throws.
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, null)
        // Sent as a sticky broadcast, so receivers registered later by the app still see 80% and
        // unplugged.
        Device.battery(app, 80, false)
        settle()
        printScreen()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            // End of input (null) ends the session just as quit does.
            val line = input.readLine() ?: break
            // Splits on runs of whitespace: "  tap  list 3 " gives tap, list and 3.
            val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (words.isEmpty()) continue
            if (words[0] == "quit") break
            try {
                // The trimmed line goes along with the words because type and press take their
                // text from it, inner spaces included.
                command(words, line.trim())
            } catch (e: Exception) {
                // One failing command only prints, for example "error:
                // java.lang.IllegalStateException: no view nosuch on screen", and the loop goes
                // on.
                println("error: $e")
            }
            // The stack empties when the last activity finishes, for example on back from the
            // first screen.
            if (stack.isEmpty()) { println("the app has closed"); break }
            printScreen()
        }
        // Restores the hosts file as read at start, in case network off left it holding only
        // localhost.
        hosts.writeText(hostsText)
    }

    private fun command(words: List<String>, line: String) {
        // type sets the text after the ID in the line ("type query hello world" gives "hello
        // world"); back goes to the newest dialog if one shows, else to the top activity; "battery
        // 15 1 45" means 15%, plugged, 45 °C; show only lets the loop reprint; anything else
        // prints HELP.
        when (words[0]) {
            "tap" -> find(words.drop(1)).performClick()
            "type" -> (find(listOf(words[1])) as TextView).text = line.substringAfter(words[1]).trim()
            "search" -> (find(listOf(words[1])) as TextView).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            "back" -> dialogs().firstOrNull()?.onBackPressed() ?: top.onBackPressed()
            "battery" -> Device.battery(app, words[1].toInt(), words.getOrNull(2) == "1", words.getOrNull(3)?.toFloat())
            "pull" -> pull(find(listOf(words[1])) as SmartRefreshLayout, words.getOrNull(2) == "up")
            "press" -> press(line.substringAfter(words[0]).trim())
            "network" -> network(words.getOrNull(1) != "off")
            "grant", "deny" -> answerPermissions(words[0] == "grant")
            "settings" -> answerSettings(words.getOrNull(1) == "allow")
            "shot" -> screenshot(words.getOrElse(1) { "screen.png" })
            "show" -> Unit
            else -> println(HELP)
        }
        // Each command is followed by settle, so the app's work, newly opened activities and
        // finished ones are all handled before the screen prints.
        settle()
    }

    /** ID on screen, or a list row: ID POSITION [CHILD_ID]; a dialog's views come first. */
    private fun find(args: List<String>): View {
        // An unknown name gives id 0, which no view carries (views without an id hold -1), so the
        // lookup below ends in "no view".
        val id = app.resources.getIdentifier(args[0], "id", app.packageName)
        // Roots are searched newest dialog first, then the activity; within a root the first match
        // in depth-first order among views on screen wins.
        var view = roots().firstNotNullOfOrNull { root -> shown(root).firstOrNull { it.id == id } } ?: error("no view ${args[0]} on screen")
        // With no ROW argument the view itself is the result.
        val pos = args.getOrNull(1)?.toInt() ?: return view
        view = if (view is RecyclerView) {
            // Scrolling first makes the list bind and lay out the row; settle runs that layout,
            // and a row still not laid out gives "no row".
            view.scrollToPosition(pos); settle()
            view.findViewHolderForAdapterPosition(pos)?.itemView ?: error("no row $pos")
        } else (view as ViewGroup).getChildAt(pos)
        val child = args.getOrNull(2) ?: return view
        return view.findViewById(app.resources.getIdentifier(child, "id", app.packageName)) ?: error("no $child in row")
    }

    /** A finger's pull: down refreshes, up loads more; runs until the layout is at rest again. */
    private fun pull(layout: SmartRefreshLayout, up: Boolean) {
        // A layout that cannot start a refresh or load gets false from these calls, and the
        // message is printed instead.
        if (!(if (up) layout.autoLoadMore() else layout.autoRefresh())) return println("the layout does not move")
        val end = System.currentTimeMillis() + 20_000
        // Advances looper time 100 ms per round while sleeping 50 ms, so the layout's animations
        // and the app's loading can finish; the 20 seconds of real time caps the wait.
        do { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
        while (layout.state != RefreshState.None && System.currentTimeMillis() < end)
    }

    /** Taps the view showing TEXT, or its nearest clickable parent: the first in reading order, a dialog's first. */
    private fun press(text: String) {
        // A view's top-left corner in its window, as x then y.
        val at = { v: View -> IntArray(2).also { v.getLocationInWindow(it) } }
        // The first root holding a TextView with exactly this trimmed text wins; within it the
        // topmost match is chosen, then the leftmost.
        var view = roots().firstNotNullOfOrNull { root ->
            shown(root).filter { it is TextView && it.text.toString().trim() == text }
                .minWithOrNull(compareBy({ at(it)[1] }, { at(it)[0] }))
        } ?: error("no \"$text\" on screen")
        // Climbs to the nearest clickable ancestor; if none is clickable the climb stops at the
        // root view, since its parent is not a View, and the root is clicked.
        while (!view.isClickable && view.parent is View) view = view.parent as View
        view.performClick()
    }

    /** Off: the device has no connection and the app's hosts neither resolve nor answer; on: both come back. */
    private fun network(on: Boolean) {
        // A null active network info is what the app then sees as no connection.
        shadowOf(connectivity).setActiveNetworkInfo(if (on) connected else null)
        // Leaving only localhost makes the app's host names fail to resolve; on writes back the
        // text read at start.
        hosts.writeText(if (on) hostsText else "127.0.0.1 localhost\n")
        // Stopping the server also refuses hosts whose address is already known.
        if (on) stubserver.StubServer.ensureStarted() else stubserver.StubServer.stop()
    }

    private fun answerPermissions(granted: Boolean) {
        val (activity, request) = pendingPermission ?: error("no permission asked")
        // Cleared before answering, so a second grant or deny fails with "no permission asked".
        pendingPermission = null
        val perms = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // deny grants nothing but revokes nothing either.
        if (granted) shadowOf(app).grantPermissions(*perms)
        // Every requested permission gets the same answer, all granted or all denied.
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // As the system answers: through the activity's result dispatch, which ends its open request.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(perms.size) { result }))
    }

    /** The system's "modify system settings" screen: allow (or not), then return to the app. */
    private fun answerSettings(allow: Boolean) {
        val (below, intent) = pendingOutside ?: error("the settings screen is not open")
        pendingOutside = null
        // Any word other than allow, refuse included, leaves the permission ungranted.
        if (allow) shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_SETTINGS)
        // Restart, then the result, then resume mirrors an activity coming back to the front; the
        // result is canceled with no data, so the app learns the outcome only by checking the
        // permission itself.
        below.restart()
        shadowOf(below.get()).receiveResult(intent, Activity.RESULT_CANCELED, null)
        below.resume()
    }

    private fun launch(intent: Intent, request: ShadowActivity.IntentForResult?) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // The activity below pauses before the new one is set up (created, started and resumed)
        // and stops only after, the order Android uses.
        val below = stack.lastOrNull()?.first?.pause()
        stack.add(Robolectric.buildActivity(cls, intent).setup() to request)
        below?.stop()
    }

    /** Runs the main looper while the app works (network, downloads), following activities it opens and closes. */
    private fun settle() {
        // Up to 15 rounds with 100 ms of real sleep each, roughly 1.5 s, give background threads
        // such as network calls time to post their results back to the main looper.
        repeat(15) {
            shadowOf(Looper.getMainLooper()).idle()
            // Takes at most one activity started by the top activity each round.
            val started = stack.lastOrNull()?.let { shadowOf(it.first.get()).nextStartedActivityForResult }
            if (started != null) {
                val target = started.intent.component?.className
                // A class under the app's package is opened here, with its request kept so that
                // its result can come back later.
                if (target != null && target.startsWith(app.packageName)) launch(started.intent, started)
                else if (started.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                    pendingPermission = top to started.intent
                    println("permissions asked (grant / deny)")
                }
                else { println("opened outside the app: ${started.intent}"); if (started.requestCode >= 0) pendingOutside = stack.last().first.pause().stop() to started.intent }
            }
            // Loops because the activity revealed may itself be finishing.
            while (stack.isNotEmpty() && top.isFinishing) {
                val (controller, request) = stack.removeAt(stack.size - 1)
                val result = shadowOf(controller.get())
                // The finished activity pauses, then the one below restarts, gets the result only
                // if it asked for one, and resumes; only then is the finished one stopped and
                // destroyed, as on a device.
                controller.pause()
                stack.lastOrNull()?.first?.let { below ->
                    below.restart()
                    if (request != null && request.requestCode >= 0)
                        shadowOf(below.get()).receiveResult(request.intent, result.resultCode, result.resultIntent)
                    below.resume()
                }
                controller.stop().destroy()
                // Runs whatever the destroyed activity and the resumed one posted before the next
                // check.
                shadowOf(Looper.getMainLooper()).idle()
            }
            Thread.sleep(100)
        }
    }

    /** The dialogs showing, the newest first. */
    private fun dialogs() = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed()

    /**
     * Newest dialog first, then the top activity's window; needs a non-empty stack.
     */
    private fun roots() = dialogs().map { it.window!!.decorView } + top.window.decorView

    /** Not visible, or laid out wholly left or right of its window, as a pager's neighbouring pages are. */
    private fun offScreen(view: View): Boolean {
        if (view.visibility != View.VISIBLE) return true
        val x = IntArray(2).also { view.getLocationInWindow(it) }[0]
        // Width 1080 in a 1080-wide window: x 1080 is off (x at the right edge) and so is x -1080
        // (ends at 0); a view of width 0 is never judged off by its position.
        return view.width > 0 && (x + view.width <= 0 || x >= view.rootView.width)
    }

    /** The view and its descendants that are on screen. */
    private fun shown(view: View): Sequence<View> =
        if (offScreen(view)) emptySequence()
        else sequenceOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { shown(g.getChildAt(it)) } } ?: emptySequence())

    private fun printScreen() {
        println("== activity: ${top.javaClass.simpleName}")
        dialogs().forEach { println("== dialog: ${it.javaClass.simpleName}"); dump(it.window!!.decorView, "  ") }
        shown(top.window.decorView).filterIsInstance<WebView>().forEach { view ->
            val url = shadowOf(view).lastLoadedUrl
            // Robolectric does not render pages, so the title is fetched here and handed to the
            // page's chrome client once per view and URL.
            if (url != null && titled.add(view to url)) pageTitle(url)?.let { shadowOf(view).webChromeClient?.onReceivedTitle(view, it) }
        }
        ShadowToast.getTextOfLatestToast()?.takeIf { it != lastToast }?.let { lastToast = it; println("== toast: $it") }
        dump(top.window.decorView, "")
    }

    private fun dump(view: View, indent: String) {
        if (offScreen(view)) return
        // Ids of -1 (none) or generated at run time have no resource entry; those show no name.
        val name = if (view.id > 0) try { app.resources.getResourceEntryName(view.id) } catch (e: Exception) { null } else null
        when (view) {
            is WebView -> println("$indent[$name] web page: ${shadowOf(view).lastLoadedUrl}")
            is TextView -> if (view.text.isNotEmpty() || name != null) println("$indent${name?.let { "[$it] " } ?: ""}${view.text}")
            is RecyclerView -> {
                // The count comes from the adapter, but only laid-out rows print, each with its
                // adapter position: a list of 50 may show rows 0 to 7.
                println("$indent[$name] list of ${view.adapter?.itemCount ?: 0}:")
                for (i in 0 until view.childCount) {
                    val child = view.getChildAt(i)
                    println("$indent  row ${view.getChildAdapterPosition(child)}:"); dump(child, "$indent    ")
                }
            }
            is ViewGroup -> for (i in 0 until view.childCount) dump(view.getChildAt(i), indent)
        }
    }

    /** Stands in for the renderer: a page's <title>, when it can be fetched. */
    private fun pageTitle(url: String): String? = try {
        // Without DOT_MATCHES_ALL a title split over lines is not found and gives null; the fetch
        // goes through the JVM's own lookup, so network off stops it too.
        Regex("<title>(.*?)</title>").find(URL(url).readText())?.groupValues?.get(1)
    } catch (e: Exception) {
        // Any failure to fetch, such as a host that does not resolve, gives no title.
        null
    }

    private fun screenshot(file: String) {
        val root = top.window.decorView
        // The bitmap takes the activity window's size, so a window not yet laid out (width or
        // height 0) makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        // Dialogs are drawn oldest first so the newest lands on top, each centred: a 900×600
        // dialog over 1080×1920 is drawn at (90, 660).
        dialogs().reversed().forEach {
            val d = it.window!!.decorView
            canvas.save(); canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f); d.draw(canvas); canvas.restore()
        }
        // PNG is lossless, so 100 only fills the quality argument; a relative name resolves
        // against the working directory.
        File(file).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${File(file).absolutePath}")
    }

    companion object {
        const val HELP = """commands: tap ID | tap LIST_ID ROW [CHILD_ID] | press TEXT | type ID TEXT | search ID | back |
  pull ID down|up | battery LEVEL [1=plugged] [TEMP_C] | network off|on | grant | deny | settings allow|refuse |
  show | shot FILE.png | quit"""

        @JvmStatic
        fun main(args: Array<String>) {
            // look host names up afresh each time, so that "network off|on" takes effect at once
            Security.setProperty("networkaddress.cache.ttl", "0")
            Security.setProperty("networkaddress.cache.negative.ttl", "0")
            println(HELP)
            // JUnitCore gives run its Robolectric sandbox; any failure's trace is printed and the
            // exit code is 0 only when run finished without one.
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
