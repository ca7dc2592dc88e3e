/*
 * Drives the consent dialog, the settings screen, the agreement web page, a search row's web link
 * and the feedback form through Robolectric, asserting what each leaves on screen or on the stub
 * server. Each test builds a fresh main or settings screen and follows a newly started screen by
 * class with next. Where a server answer arrives later, the test polls with waitUntil instead of
 * idling once. Server-backed checks compare against counts taken before the action. The
 * DebugSwitch shadow is installed only for the agreement test, which reads its static field.
 */
package com.rs.systembattery.bulter.ui.mine

import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rs.systembattery.bulter.AppTest
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.config.AgreementStatus
import com.rs.systembattery.bulter.dlog.XTAgreementDialog
import com.rs.systembattery.bulter.ui.MainActivity
import com.rs.systembattery.bulter.ui.ring.XTSearchAdapter
import com.rs.systembattery.bulter.ui.web.OtherH5Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.net.URL
import java.util.concurrent.TimeUnit

class SettingsTest : AppTest() {

    @Test
    fun consentIsAskedUntilAgreedAndRefusingCloses() {
        // Returns the most recently shown consent dialog that is still showing, or null once it
        // has been dismissed; the later assertNull checks rely on that null.
        val consent = { ShadowDialog.getShownDialogs().lastOrNull { it is XTAgreementDialog && it.isShowing } }
        // First launch without agreement: refusing must finish the main screen.
        val refused = launchMain(agreed = false).get()
        consent()!!.findViewById<View>(R.id.tv_refuse).performClick()
        assertTrue(refused.isFinishing)

        // The second unagreed launch must show the dialog again after the refusal, or the !! below
        // throws.
        val agreed = launchMain(agreed = false).get()
        consent()!!.findViewById<View>(R.id.tv_agree).performClick()
        assertNull(consent())
        assertFalse(agreed.isFinishing)
        // Agreeing closes the dialog, keeps the screen open and records the agreement.
        assertTrue(AgreementStatus.getAgreementStatus())

        // A third launch after agreeing must not bring the dialog back.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(consent())
    }

    @Test
    @Config(shadows = [DebugSwitch::class])
    fun settingsShowVersionAndOpenTheAgreementPage() {
        val main = launchMain().get()
        main.view<View>(R.id.iv_setting).performClick()
        val me = next(main, XTMeActivity::class.java).get()
        assertEquals("v1.0.0", me.view<TextView>(R.id.tv_version).text.toString())

        me.view<View>(R.id.ll_user_agreement).performClick()
        // The agreement row starts its page later, so the test waits until a start is queued
        // before following it.
        waitUntil("the agreement page") { shadowOf(me).peekNextStartedActivity() != null }
        val web = next(me, OtherH5Activity::class.java).get()
        val webView = web.view<WebView>(R.id.webView)
        assertEquals("https://app-api.backend.example/pages/agreement.html", shadowOf(webView).lastLoadedUrl)
        // DebugSwitch keeps the last value passed to the static WebView switch: false means the
        // page turned debugging off, and null would mean it never called the switch.
        assertEquals("no content debugging in a build that is not debuggable", false, DebugSwitch.enabled)
        // Feeds a title through the chrome client to check that the page copies the received title
        // into its own header.
        shadowOf(webView).webChromeClient.onReceivedTitle(webView, "用户协议")
        assertEquals("用户协议", web.view<TextView>(R.id.tv_title).text.toString())
        web.view<View>(R.id.iv_back).performClick()
        assertTrue(web.isFinishing)
    }

    @Test
    fun aSearchRowsColourRingButtonOpensItsWebPage() {
        val main = launchMain().get()
        // ll_three switches to the ring tab, which holds the search box used below.
        main.view<View>(R.id.ll_three).performClick()
        idle()
        main.view<EditText>(R.id.ring_r).setText("快乐")
        main.view<EditText>(R.id.ring_r).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = main.view<RecyclerView>(R.id.re_ring_sslb)
        // Results arrive later, so the count is polled, and a missing adapter counts as zero.
        waitUntil("the search results") { (results.adapter?.itemCount ?: 0) > 0 }
        results.row(0).findViewById<View>(R.id.tv_set_cl).performClick()
        val web = next(main, OtherH5Activity::class.java).get()
        // The first result's id and title define the expected URL and page title.
        val ring = (results.adapter as XTSearchAdapter).data[0]
        val url = shadowOf(web.view<WebView>(R.id.webView)).lastLoadedUrl
        assertEquals("https://iring.diyring.cc/friend/YOUR_FRIEND_ID?wno=${ring.id}", url)
        // Reads the page at the loaded URL and checks that its title is the ring's title.
        assertTrue("the page names the ring", URL(url).readText().contains("<title>${ring.title}</title>"))
    }

    @Test
    fun feedbackReachesTheServerOnlyWithTextAndAGoodPhone() {
        val me = Robolectric.buildActivity(XTMeActivity::class.java).setup().get()
        val submit = {
            me.view<View>(R.id.tv_submit).performClick()
            clock.advanceTimeBy(1, TimeUnit.SECONDS) // the submit button ignores a second tap within a second
        }
        val content = me.view<EditText>(R.id.et_content)
        val phone = me.view<EditText>(R.id.et_phone)
        // Counts stored feedbacks first, so the two rejected submits can be shown to add nothing.
        val stored = StubServer.feedbacks.size

        // A valid phone with empty content must still be rejected, with the content toast.
        phone.setText("13812345678")
        submit()
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast())
        content.setText("充电记录很好用")
        // Five digits fail the phone check even though content is now present.
        phone.setText("12345")
        submit()
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast())
        assertEquals(stored, StubServer.feedbacks.size)

        // With both fields valid the request goes out, and the success toast appears only after
        // the server answers.
        phone.setText("13812345678")
        submit()
        waitUntil("the server's answer") { ShadowToast.getTextOfLatestToast() == "反馈成功" }
        assertEquals("充电记录很好用", StubServer.feedbacks.last()["content"])
        assertEquals("13812345678", StubServer.feedbacks.last()["phone"])
        // A successful submit empties the content field.
        assertEquals("", content.text.toString())
    }
}
