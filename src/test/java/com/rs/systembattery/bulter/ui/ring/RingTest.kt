/*
 * Exercises the ring tab fragment and the column screen against the stub server: column lists,
 * paging, preview playback, search and its history, offline and unreachable-server views, and
 * player release. ringTab launches the main screen, switches to the tab, stores the XTRingFragment
 * in ring and by default waits for the first page of 20 rings and the hot-word tags. The helpers
 * v, count, texts and marked all read through that stored fragment's view, so ringTab must run
 * before them and again after any relaunch. Paging goes through loadMore, and debounced clicks go
 * through tap, which moves the test clock first.
 */
package com.rs.systembattery.bulter.ui.ring

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.rs.systembattery.bulter.AppTest
import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.ui.MainActivity
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.State.END
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.time.Duration
import java.util.concurrent.TimeUnit

class RingTest : AppTest() {
    /**
     * Set by each ringTab call; the view helpers look up ids in this fragment's root view, so a
     * later ringTab moves them to the new screen.
     */
    private lateinit var ring: XTRingFragment

    @Test
    fun ringTabListsColumnsWithoutCarouselAndPagesTheChosenOne() {
        ringTab()
        val subs = v<RecyclerView>(R.id.rcv_sub_ring)
        assertEquals(listOf("每日铃声", "铃声榜", "闹铃榜"), texts(R.id.rcv_sub_ring, R.id.tv_sub_name))
        // A column counts as selected when its underline view is visible; only the first three
        // rows are checked.
        val selected = { (0..2).map { subs.row(it).findViewById<View>(R.id.v_sub_line).visibility == View.VISIBLE } }
        assertEquals(listOf(true, false, false), selected())
        // The first page holds 20 ids; the two-digit padding turns 1 into 800101 and 20 into
        // 800120.
        assertEquals((1..20).map { "8001%02d".format(it) }, ring.columnList.map { it.id })
        assertEquals("清晨的第一缕光", texts(R.id.rcv_video_ring)[0])
        val refresh = v<SmartRefreshLayout>(R.id.refreshLayout)
        // A full first page of 20 leaves load-more on, and the next page of five brings the list
        // to 25. Because that page is short, load-more is then off.
        assertTrue(loadMore(refresh))
        waitUntil { count(R.id.rcv_video_ring) == 25 }
        assertEquals("雪花轻轻飘", texts(R.id.rcv_video_ring)[24])
        assertFalse("a short page turns load-more off", loadMore(refresh))

        // The second column replaces the list with its five rows and moves the underline to row 1.
        subs.row(1).performClick()
        waitUntil { count(R.id.rcv_video_ring) == 5 }
        assertEquals(listOf("快乐出发", "快乐星期五", "心动的信号", "快乐崇拜", "小雨的歌"), texts(R.id.rcv_video_ring))
        assertEquals(listOf(false, true, false), selected())
        // Returning to the first column resets the list to one full page of 20, which turns
        // load-more back on after the short page had turned it off.
        subs.row(0).performClick()
        waitUntil { count(R.id.rcv_video_ring) == 20 }
        assertTrue("a full page turns it on again", loadMore(refresh))
        waitUntil { count(R.id.rcv_video_ring) == 25 }
    }

    @Test
    fun tappingARowPlaysAndMarksItTappingAgainPauses() {
        ringTab()
        val rows = v<RecyclerView>(R.id.rcv_video_ring)
        // A click plays the row and marks it; clicking another row moves both playback and the
        // mark.
        rows.row(0).performClick()
        waitUntil("playing") { ring.isPlaying() }
        assertEquals(listOf(true, false, false), (0..2).map { marked(rows, it) })
        rows.row(2).performClick()
        waitUntil("playing") { ring.isPlaying() }
        assertEquals(listOf(false, false, true), (0..2).map { marked(rows, it) })
        // Clicking the playing row again pauses it and clears every mark.
        rows.row(2).performClick()
        idle()
        assertFalse(ring.isPlaying())
        assertEquals(listOf(false, false, false), (0..2).map { marked(rows, it) })

        rows.row(1).performClick()
        waitUntil("playing") { ring.isPlaying() }
        // Choosing another column while a row plays must stop the preview.
        v<RecyclerView>(R.id.rcv_sub_ring).row(2).performClick()
        idle()
        assertFalse("another column stops the preview", ring.isPlaying())
    }

    @Test
    fun eachButtonOpensItsColumnWhichListsPagesAndPlays() {
        // The main screen is kept so that each column screen it starts can be followed.
        val a = ringTab()
        // Ends as the last column opened (tv_new_ring, 20 rows), which is used after the loop.
        lateinit var c: XTClassifyRingActivity
        // Each button opens a column screen with its title and row count. Only the 20-row column
        // leaves load-more on, because the 5- and 4-row columns fit on one short page.
        for ((button, name, rows) in listOf(Triple(R.id.tv_hot_ring, "铃声榜", 5), Triple(R.id.tv_cool_ring, "闹铃榜", 4),
            Triple(R.id.tv_new_ring, "每日铃声", 20))) {
            v<View>(button).performClick()
            c = next(a, XTClassifyRingActivity::class.java).get()
            assertEquals(name, c.view<TextView>(R.id.tv_title).text)
            waitUntil(name) { c.columnList.size == rows }
            assertEquals(rows == 20, loadMore(c.view(R.id.refreshLayout)))
        }
        val list = c.view<RecyclerView>(R.id.rcv_video)
        // The load-more started in the last pass brings this column to 25, and that short page
        // turns load-more off.
        waitUntil { list.adapter!!.itemCount == 25 }
        assertFalse(loadMore(c.view(R.id.refreshLayout)))
        assertEquals("雪花轻轻飘", list.row(24).findViewById<TextView>(R.id.iv_close_ti).text)
        // Playing the last row marks only that row among the final two.
        list.row(24).performClick()
        waitUntil("playing") { c.isPlaying() }
        assertEquals(listOf(false, true), listOf(23, 24).map { marked(list, it) })
        list.row(24).performClick()
        idle()
        assertFalse(c.isPlaying())
        assertFalse(marked(list, 24))
    }

    /**
     * Runs inside untrustedServer and does not wait for rows, because the first load is expected
     * to fail into the no-network view instead of the content view (yc1).
     */
    @Test
    fun aServerThatCannotBeTrustedShowsTheNoNetworkView() = untrustedServer {
        ringTab(loaded = false)
        waitUntil("the no-network view") { v<View>(R.id.ll_no_network).isShown }
        assertFalse(v<View>(R.id.yc1).isShown)
    }

    @Test
    fun anUnreachableServerShowsTheNoNetworkViewOnTheTabAndAColumn() {
        ringTab()
        // Stopping the stub server after the first page makes the next page request fail.
        StubServer.stop()
        val refresh = v<SmartRefreshLayout>(R.id.refreshLayout)
        assertTrue(loadMore(refresh))
        waitUntil("the no-network view") { v<View>(R.id.ll_no_network).isShown }
        // Runs two seconds of main-looper time so that any delayed finish of the failed load has
        // run before the state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("the failed page's spinner stops", RefreshState.None, refresh.state)
        // A column screen opened by its name extra against the stopped server must show its own
        // no-network view.
        val column = Robolectric.buildActivity(XTClassifyRingActivity::class.java,
            Intent(app, XTClassifyRingActivity::class.java).putExtra("name", "铃声榜")).setup().get()
        waitUntil("the column's no-network view") { column.view<View>(R.id.ll_no_network).isShown }
    }

    @Test
    fun leavingTheTabOrAColumnReleasesItsPlayer() {
        val a = ringTab()
        // Reads each screen's private player field by reflection; the fragment and the column
        // activity both declare it under this name.
        val player = { o: Any -> o.javaClass.getDeclaredField("mMideaPlayer").apply { isAccessible = true }.get(o) as MediaPlayer }
        v<View>(R.id.tv_hot_ring).performClick()
        val column = next(a, XTClassifyRingActivity::class.java)
        // Captured before teardown so their state can be checked after both owners are gone.
        val players = listOf(player(ring), player(column.get()))
        column.pause().stop().destroy()
        a.supportFragmentManager.beginTransaction().remove(ring).commitNow()
        // Both players must have reached Robolectric's END state, which release puts them in.
        assertEquals(listOf(END, END), players.map { shadowOf(it).state })
    }

    @Test
    fun offlineShowsNoNetworkAndRetryReloads() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Saved so that connectivity can be restored later in the test.
        val network = cm.activeNetworkInfo
        // With no active network, the no-network view is already shown once the tab has idled,
        // with no polling.
        shadowOf(cm).setActiveNetworkInfo(null)
        ringTab(loaded = false)
        assertTrue(v<View>(R.id.ll_no_network).isShown)
        assertFalse(v<View>(R.id.yc1).isShown)
        // Retrying while still offline keeps the view and shows the check-network toast.
        tap(R.id.tv_try_again)
        assertEquals("请检查网络是否连接!", ShadowToast.getTextOfLatestToast())
        assertTrue(v<View>(R.id.ll_no_network).isShown)

        // Once the network is back, retry loads the first page and brings back the content view.
        shadowOf(cm).setActiveNetworkInfo(network)
        tap(R.id.tv_try_again)
        waitUntil { count(R.id.rcv_video_ring) == 20 }
        assertTrue(v<View>(R.id.yc1).isShown)
        assertFalse(v<View>(R.id.ll_no_network).isShown)

        // Going offline during a search shows the same no-network view. After reconnecting, retry
        // reruns the last word, which has two results.
        openSearch()
        shadowOf(cm).setActiveNetworkInfo(null)
        search("闹钟")
        assertTrue(v<View>(R.id.ll_no_network).isShown)
        shadowOf(cm).setActiveNetworkInfo(network)
        tap(R.id.tv_try_again)
        waitUntil("the search again") { count(R.id.re_ring_sslb) == 2 }
        assertTrue(v<View>(R.id.re_ring_sslb).isShown)
    }

    @Test
    fun searchesATypedWordInPagesAndPlaysAResult() {
        ringTab()
        openSearch()
        // An empty word is rejected with a toast.
        search("")
        assertEquals("搜索内容不能为空！", ShadowToast.getTextOfLatestToast())
        // A one-character word matches 22 rings: a full page of 20, then a short page of 2, which
        // turns load-more off.
        search("乐")
        waitUntil { count(R.id.re_ring_sslb) == 20 }
        assertTrue(v<View>(R.id.re_ring_sslb).isShown)
        assertFalse(v<View>(R.id.yc1).isShown)
        // Search results page through their own layout, refreshLayout2, not the column one.
        val refresh = v<SmartRefreshLayout>(R.id.refreshLayout2)
        assertTrue(loadMore(refresh))
        waitUntil { count(R.id.re_ring_sslb) == 22 }
        assertFalse(loadMore(refresh))

        // A new word restarts at its own first page of 10 rows instead of appending to the 22.
        search("乐队")
        waitUntil("a new word's first page") { count(R.id.re_ring_sslb) == 10 }
        val rows = v<RecyclerView>(R.id.re_ring_sslb)
        rows.row(1).performClick()
        waitUntil("playing") { ring.isPlaying() }
        assertEquals(listOf(false, true), (0..1).map { marked(rows, it) })
        rows.row(1).performClick()
        idle()
        assertFalse(ring.isPlaying())
        assertFalse(marked(rows, 1))
    }

    @Test
    fun searchesByHotWordAndHistoryWhichKeepsEachWordOnceNewestFirst() {
        ringTab()
        openSearch()
        // The hot words are the flow layout's children, read through each tag's text view.
        val tags = v<ViewGroup>(R.id.fl_jishenyiqu).children.map { it.findViewById<TextView>(R.id.tv_value) }.toList()
        assertEquals(listOf("快乐", "晨光", "闹钟", "happy", "小雨", "乐队"), tags.map { it.text.toString() })
        val flow = v<ViewGroup>(R.id.fl_jishenyiqu)
        // Measures the flow at an exact width with an unspecified height (a spec of 0), lays it
        // out, and counts distinct tag tops, which gives its number of rows.
        fun rows(width: Int) = flow.run {
            measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), 0)
            layout(0, 0, width, measuredHeight)
            tags.map { it.top }.distinct().size
        }
        // At 1080 pixels all six tags fit one row, each to the right of the last. At the widest
        // tag's width every tag needs its own row, so there are six rows.
        assertEquals(1, rows(1080))
        assertTrue(tags.zipWithNext().all { (a, b) -> b.left > a.right } && tags[5].right <= 1080)
        assertEquals(6, rows(tags.maxOf { it.measuredWidth }))
        // Tapping a hot word fills the box with it and runs the search.
        tags[2].performClick()
        waitUntil { count(R.id.re_ring_sslb) == 2 }
        assertEquals(listOf("闹钟精选", "闹钟嘀嘀嘀"), texts(R.id.re_ring_sslb))
        assertEquals("闹钟", v<EditText>(R.id.ring_r).text.toString())
        search("小雨")
        waitUntil { count(R.id.re_ring_sslb) == 3 }
        // Searching an earlier word again must not duplicate it: the history reads that word first
        // and then the other word, each once.
        search("闹钟")
        waitUntil { count(R.id.re_ring_sslb) == 2 }
        // Cancelling and reopening rebuilds the history list shown below.
        cancel()
        openSearch()
        assertEquals(listOf("闹钟", "小雨"), texts(R.id.re_ring_ssls, R.id.tv_history_name))

        // Tapping the second history entry searches it and moves it to the front.
        v<RecyclerView>(R.id.re_ring_ssls).row(1).performClick()
        waitUntil { count(R.id.re_ring_sslb) == 3 }
        assertEquals("小雨", v<EditText>(R.id.ring_r).text.toString())
        cancel()
        openSearch()
        assertEquals(listOf("小雨", "闹钟"), texts(R.id.re_ring_ssls, R.id.tv_history_name))
        // A fresh main screen shows the same history, so it outlives the fragment.
        ringTab()
        openSearch()
        assertEquals("kept for the next start", listOf("小雨", "闹钟"), texts(R.id.re_ring_ssls, R.id.tv_history_name))
        // The row's delete icon removes only that word.
        v<RecyclerView>(R.id.re_ring_ssls).row(0).findViewById<View>(R.id.tv_history_delete).performClick()
        idle()
        assertEquals(listOf("闹钟"), texts(R.id.re_ring_ssls, R.id.tv_history_name))
        // ll_ring_qkls clears everything: ll_no_search_history is not shown afterwards, and the
        // stored list is empty.
        v<View>(R.id.ll_ring_qkls).performClick()
        idle()
        assertFalse(v<View>(R.id.ll_no_search_history).isShown)
        assertEquals(emptyList<String>(), XTSearchHiUtils().getHistoryList())
    }

    @Test
    fun noResultSaysSoAndCancelReturnsToTheColumns() {
        ringTab()
        openSearch()
        // A word with no match shows wss with the word inside its message and hides the results
        // list.
        search("不存在")
        waitUntil { v<View>(R.id.wss).isShown }
        assertEquals("未搜索到不存在铃声", v<TextView>(R.id.wss).text)
        assertFalse(v<View>(R.id.re_ring_sslb).isShown)
        // Cancel brings back the column content (yc1), hides the search panel (yc2) and wss,
        // empties the box and keeps the 20 column rows.
        cancel()
        assertTrue(v<View>(R.id.yc1).isShown)
        assertFalse(v<View>(R.id.yc2).isShown)
        assertFalse("the no-result text goes with the search", v<View>(R.id.wss).isShown)
        assertEquals("", v<EditText>(R.id.ring_r).text.toString())
        assertEquals(20, count(R.id.rcv_video_ring))
    }

    /**
     * Passing loaded=false skips the wait, for tests where the first load is expected to fail.
     */
    private fun ringTab(loaded: Boolean = true): MainActivity {
        val a = launchMain().get()
        a.view<View>(R.id.ll_three).performClick()
        idle()
        ring = a.supportFragmentManager.fragments.first { it is XTRingFragment } as XTRingFragment
        // Waits for both the 20 rings and the hot-word tags, because tests use either one right
        // away.
        if (loaded) waitUntil("rings") { count(R.id.rcv_video_ring) == 20 && v<ViewGroup>(R.id.fl_jishenyiqu).childCount > 0 }
        return a
    }

    private fun <T : View> v(id: Int): T = ring.requireView().findViewById(id)
    /**
     * Assumes the list already has an adapter; a missing one throws.
     */
    private fun count(list: Int) = v<RecyclerView>(list).adapter!!.itemCount
    /**
     * Reads one text view per row, by default iv_close_ti, which holds the ring's name.
     */
    private fun texts(list: Int, text: Int = R.id.iv_close_ti) = (0 until count(list)).map { v<RecyclerView>(list).row(it).findViewById<TextView>(text).text.toString() }
    /**
     * A row counts as marked while its iv_close_im view is visible.
     */
    private fun marked(rows: RecyclerView, i: Int) = rows.row(i).findViewById<View>(R.id.iv_close_im).visibility == View.VISIBLE

    private fun openSearch() = tap(R.id.rr_ring)
    private fun cancel() = tap(R.id.tv_cancel)
    private fun tap(id: Int) {
        // Moves the test clock a second before each click so that debounced buttons accept
        // consecutive taps.
        clock.advanceTimeBy(1, TimeUnit.SECONDS)
        v<View>(id).performClick()
        idle()
    }

    /** Types [word] and presses the keyboard's search key. */
    private fun search(word: String) {
        v<EditText>(R.id.ring_r).setText(word)
        v<EditText>(R.id.ring_r).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idle()
    }

    /** Pulls up at the end of the list; false when load-more is off. */
    private fun loadMore(layout: SmartRefreshLayout): Boolean {
        // Runs two seconds of looper time first, so that any earlier load has finished and the
        // layout is back to None, which the next line asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(RefreshState.None, layout.state)
        // autoLoadMore returns false when load-more is off. The extra second lets a started
        // request go out.
        val started = layout.autoLoadMore()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return started
    }
}
