/*
 * Hosts three tabs (home, diary, ring) that share one container, fl_container, and switches
 * between them by hiding every created fragment and then showing or adding the chosen one in a
 * single transaction. The diary and ring fragments are created on their first tab click and reused
 * after that, so they keep their state. Each tab's isSelected flag records which tab is current:
 * it blocks repeat clicks on that tab and tells onActivityResult whether to reload home. The back
 * key must be pressed twice within 2000 ms to finish the activity.
 */
package com.rs.systembattery.bulter.ui

import android.os.Bundle
import android.os.Handler
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.fragment.app.FragmentTransaction

import com.gyf.immersionbar.ImmersionBar
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.config.AgreementStatus
import com.rs.systembattery.bulter.dlog.XTAgreementDialog
import com.rs.systembattery.bulter.diary.DiaryFragment
import com.rs.systembattery.bulter.ui.base.XTBaseActivity
import com.rs.systembattery.bulter.ui.home.XTHomeFragment
import com.rs.systembattery.bulter.ui.mine.XTMeActivity
import com.rs.systembattery.bulter.ui.ring.XTRingFragment
import com.rs.systembattery.bulter.util.SJRxUtils
import com.rs.systembattery.bulter.util.SJStatusBarUtil

import org.jetbrains.anko.startActivityForResult

class MainActivity : XTBaseActivity() {
    /**
     * 首页
     */
    private var homeFragment: XTHomeFragment? = null

    /**
     * 日记本
     */
    private var diaryFragment: DiaryFragment? = null

    /**
     * 铃声
     */
    private var ringFragment: XTRingFragment? = null

    var isbz =false
    /**
     * Time of the last back press that showed the toast. Its start value of 0 means the first
     * press always shows the toast, because the current time is far more than 2000 ms past 0.
     */
    private var firstTime: Long = 0
    private var lastPosition = 0

    val handler = Handler()

    var lodTime =0L;


    override fun setLayoutId(): Int {
        return R.layout.zh_activity_main
    }
    override fun initView(savedInstanceState: Bundle?) {
        // Light status-bar text on a black status bar. Each tab click sets the light text again.
        ImmersionBar.with(this).statusBarDarkFont(false).statusBarColor(R.color.color000000)
                                    .init()

        SJStatusBarUtil.setPaddingSmart(this, findViewById(R.id.rl_top) as RelativeLayout)


        // Records when initView ran. The code shown here never reads it.
        lodTime = System.currentTimeMillis()

        val ivSetting = findViewById<ImageView>(R.id.iv_setting)
        // The settings icon opens XTMeActivity with request code 888, and onActivityResult matches
        // that code.
        SJRxUtils.doubleClick(ivSetting, object : SJRxUtils.OnEvent {
            override fun onEventClick() {
                startActivityForResult<XTMeActivity>(888)
            }
        })



        // homeFragment must exist before setDefaultFragment runs, because that method uses it with
        // !!.
        if (homeFragment == null) {
            homeFragment = XTHomeFragment()
        }
        setDefaultFragment()


        /**
         * 首页
         */
        findViewById<RelativeLayout>(R.id.ll_two).setOnClickListener {

            // Clicking the tab that is already selected does nothing, so no empty transaction is
            // committed and the fragment is not shown twice.
            if (findViewById<RelativeLayout>(R.id.ll_two).isSelected) {
                return@setOnClickListener
            }

            val fm = supportFragmentManager

            val transaction = fm.beginTransaction()

            // All tabs are reset first, so after this click only this tab shows as selected.
            updateDefault()
            // Every fragment that exists is hidden in the same transaction that shows the target,
            // so only one fragment is visible after commit.
            hideFragment(transaction)

            ImmersionBar.with(this).statusBarDarkFont(false).init()

            // Because initView creates homeFragment, this branch normally just shows it; it adds a
            // fragment only if the field is still null.
            if (homeFragment == null) {
                homeFragment = XTHomeFragment()
                transaction.add(R.id.fl_container, homeFragment!!)
            } else {
                transaction.show(homeFragment!!)
            }

            findViewById<RelativeLayout>(R.id.ll_two).isSelected = true
            findViewById<ImageView>(R.id.iv_two).setImageResource(R.mipmap.yx_icon_home_selected)
            findViewById<View>(R.id.view_two).visibility=View.VISIBLE


            transaction.commit()


        }

        /**
         * 记录
         */
        findViewById<RelativeLayout>(R.id.ll_one).setOnClickListener {

            if (findViewById<RelativeLayout>(R.id.ll_one).isSelected) {
                return@setOnClickListener
            }

            val fm = supportFragmentManager

            val transaction = fm.beginTransaction()

            updateDefault()
            hideFragment(transaction)

            ImmersionBar.with(this).statusBarDarkFont(false).init()
            // Created and added on the first click; later clicks show the same instance.
            if (diaryFragment == null) {
                diaryFragment = DiaryFragment()
                transaction.add(R.id.fl_container, diaryFragment!!)
            } else {
                transaction.show(diaryFragment!!)
            }

            findViewById<RelativeLayout>(R.id.ll_one).isSelected = true
            findViewById<ImageView>(R.id.iv_one).setImageResource(R.mipmap.icon_diary_selected)
            findViewById<View>(R.id.view_one).visibility=View.VISIBLE


            transaction.commit()


        }

        /**
         * 铃声
         */
        findViewById<RelativeLayout>(R.id.ll_three).setOnClickListener {

            if (findViewById<RelativeLayout>(R.id.ll_three).isSelected) {
                return@setOnClickListener
            }
            val fm = supportFragmentManager

            val transaction = fm.beginTransaction()

            updateDefault()
            hideFragment(transaction)

            ImmersionBar.with(this).statusBarDarkFont(false).init()

            // Created on the first click, like the diary tab; later clicks only show it.
            if (ringFragment == null) {
                ringFragment = XTRingFragment()
                transaction.add(R.id.fl_container, ringFragment!!)
            } else {
                transaction.show(ringFragment!!)
            }

            findViewById<RelativeLayout>(R.id.ll_three).isSelected = true
            findViewById<View>(R.id.view_three).visibility=View.VISIBLE
            findViewById<ImageView>(R.id.iv_three).setImageResource(
                R.mipmap.icon_ring_selected)


            transaction.commit()


        }

    }

    override fun initData() {

        // Shows the agreement dialog while the stored agreement status is false.
        if (!AgreementStatus.getAgreementStatus()) {
            XTAgreementDialog(this).show()
        }
    }

    /**
     * Adds the home fragment and marks the home tab, which is the same state a home tab click
     * produces. It needs homeFragment to be non-null.
     */
    private fun setDefaultFragment() {
        ImmersionBar.with(this).statusBarDarkFont(false).init()
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.fl_container, homeFragment!!).commit()

        findViewById<RelativeLayout>(R.id.ll_two).isSelected = true
        findViewById<ImageView>(R.id.iv_two).setImageResource(R.mipmap.yx_icon_home_selected)
        findViewById<View>(R.id.view_two).visibility=View.VISIBLE
    }

    /**
     * Sets all three tabs to unselected: clears isSelected, hides the indicator views and restores
     * the normal icons.
     */
    private fun updateDefault() {
        findViewById<RelativeLayout>(R.id.ll_one).isSelected = false
        findViewById<RelativeLayout>(R.id.ll_three).isSelected = false
        findViewById<RelativeLayout>(R.id.ll_two).isSelected = false
        findViewById<View>(R.id.view_one).visibility=View.GONE
        findViewById<View>(R.id.view_two).visibility=View.GONE
        findViewById<View>(R.id.view_three).visibility=View.GONE

        findViewById<ImageView>(R.id.iv_one).setImageResource(R.mipmap.icon_diary)
        findViewById<ImageView>(R.id.iv_two).setImageResource(R.mipmap.yx_icon_home)
        findViewById<ImageView>(R.id.iv_three).setImageResource(R.mipmap.icon_ring)
    }

    /**
     * Fragments that have not been created yet are null and are skipped.
     */
    private fun hideFragment(transaction: FragmentTransaction) {
        homeFragment?.let { transaction.hide(it) }
        diaryFragment?.let { transaction.hide(it) }
        ringFragment?.let { transaction.hide(it) }

    }


    override fun onBackPressed() {
        val secondTime: Long = System.currentTimeMillis()
        // Worked example: with firstTime 0, a press at 5000 shows the toast and sets firstTime to
        // 5000. A press at 6500 (1500 ms later) finishes the activity, but a press at 7200 (2200
        // ms later) shows the toast again.
        if (secondTime - firstTime > 2000) {
            Toast.makeText(this, "请再按一次退出程序", Toast.LENGTH_SHORT).show()
            firstTime = secondTime
        } else {
            finish()
        }


    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On return from the settings screen, home's loadGGN runs only when the home tab is
        // selected. resultCode is not checked.
        if(requestCode==888)
        {
            if (findViewById<RelativeLayout>(R.id.ll_two).isSelected) {
                homeFragment?.loadGGN()
            }
        }
    }

}
