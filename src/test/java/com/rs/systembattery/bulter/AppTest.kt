package com.rs.systembattery.bulter

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.rs.systembattery.bulter.config.AgreementStatus
import com.rs.systembattery.bulter.ui.MainActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubdevice.Device
import stubdevice.LegacyMediaStore

/**
 * Runs the app as the host does: the server stand-in up, MediaPlayer answering for any source, the device's media
 * store and settings permission, a hand-moved clock for click guards, and helpers to follow the activities the app
 * opens and to wait while it works.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application = ApplicationProvider.getApplicationContext()

    /** The clock of SJRxUtils.doubleClick's one-second guard, moved on by hand. */
    protected val clock = TestScheduler()
    protected lateinit var media: LegacyMediaStore

    @Before
    fun startHost() {
        stubserver.StubServer.ensureStarted()
        media = Device.setUp(app)
        RxJavaPlugins.setComputationSchedulerHandler { clock }
    }

    @After
    fun stopHost() {
        RxJavaPlugins.reset()
        stopKoin()
    }

    /** MainActivity as the launcher starts it, the consent given unless [agreed] is false. */
    protected fun launchMain(agreed: Boolean = true): ActivityController<MainActivity> {
        AgreementStatus.setAgreementStatus(agreed)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        battery(80, false)
        idle()
        return controller
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds (network answers and downloads arrive there). */
    protected fun waitUntil(what: String = "condition", timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** The system's battery broadcast. */
    protected fun battery(level: Int, plugged: Boolean) {
        Device.battery(app, level, plugged)
        idle()
    }

    /** The activity the app asked to start next from [from], created as the system would. */
    protected fun <T : Activity> next(from: Activity, type: Class<T>): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity
        assertTrue("expected ${type.simpleName}, got $intent", intent?.component?.className == type.name)
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** Runs [block] while the JVM trusts only the JDK's own CAs: every handshake with the stand-in fails. */
    protected fun untrustedServer(block: () -> Unit) {
        val trustStore = System.getProperty("javax.net.ssl.trustStore")
        System.setProperty("javax.net.ssl.trustStore", System.getProperty("java.home") + "/lib/security/cacerts")
        try {
            block()
        } finally {
            System.setProperty("javax.net.ssl.trustStore", trustStore)
        }
    }

    /** The dialog showing last, if any. */
    protected fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    protected fun <T : View> Activity.view(id: Int): T = findViewById(id)!!

    /** The item view of a list row, laid out. */
    protected fun RecyclerView.row(position: Int): View {
        scrollToPosition(position)
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }
}
