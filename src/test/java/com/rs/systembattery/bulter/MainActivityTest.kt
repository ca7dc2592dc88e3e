/*
 * Drives MainActivity through its bottom tabs, the settings icon and the back key. The tab checks
 * read the fragments hosted in the container view and treat the one that is not hidden as the
 * shown tab. Switching must therefore hide and show fragments rather than replace them.
 */
package com.rs.systembattery.bulter

import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import com.rs.systembattery.bulter.diary.DiaryFragment
import com.rs.systembattery.bulter.ui.home.XTHomeFragment
import com.rs.systembattery.bulter.ui.mine.XTMeActivity
import com.rs.systembattery.bulter.ui.ring.XTRingFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {

    @Test
    fun opensOnHomeAndTheTabsSwitchOneFragmentAtATime() {
        val activity = launchMain().get()
        // Every fragment placed in the tab container, hidden or not.
        val tabs = { activity.supportFragmentManager.fragments.filter { it.id == R.id.fl_container } }
        val fragments = { tabs().filter { !it.isHidden } }
        assertEquals(listOf(XTHomeFragment::class.java), fragments().map { it.javaClass })
        assertTrue(activity.view<RelativeLayout>(R.id.ll_two).isSelected)

        activity.view<RelativeLayout>(R.id.ll_one).performClick()
        idle()
        assertEquals(listOf(DiaryFragment::class.java), fragments().map { it.javaClass })
        assertEquals(View.VISIBLE, activity.view<View>(R.id.view_one).visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.view_two).visibility)

        activity.view<RelativeLayout>(R.id.ll_three).performClick()
        idle()
        assertEquals(listOf(XTRingFragment::class.java), fragments().map { it.javaClass })

        // The home fragment must come back as the same instance when its tab is picked again. The
        // final count of 3 confirms that no tab ever got a second fragment.
        val home = tabs().first { it is XTHomeFragment }
        activity.view<RelativeLayout>(R.id.ll_two).performClick()
        idle()
        assertEquals(listOf(home), fragments())
        assertEquals(3, tabs().size)
    }

    @Test
    fun settingsIconOpensSettingsAndBackTwiceExits() {
        val activity = launchMain().get()
        activity.view<View>(R.id.iv_setting).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(XTMeActivity::class.java.name, started.intent.component!!.className)
        // The settings screen is started for a result with request code 888.
        assertEquals(888, started.requestCode)

        activity.onBackPressed()
        // The first back press only toasts and keeps the activity. A second press, with no time
        // passing in between, finishes it.
        assertEquals("请再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
