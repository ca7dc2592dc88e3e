/*
 * Checks, against the stub server, that requests carry the common headers and replay the session
 * cookie. It also checks that a feedback the server refuses reaches the caller as an Error result,
 * while an accepted one is a Success carrying the server's message.
 */
package com.rs.systembattery.bulter.apix

import com.rs.systembattery.bulter.AppTest
import com.rs.systembattery.bulter.bean.XTFeedbackBean
import com.rs.systembattery.bulter.bean.XTResultData
import com.rs.systembattery.bulter.repository.DataSource
import com.rs.systembattery.bulter.repository.FeedbackRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubserver.StubServer

class NetworkTest : AppTest() {

    @Test
    fun requestsCarryTheCommonParamsAndSendBackTheServersCookie() = runBlocking {
        val pages = XTRetrofitClient(NEW_URL).service.getAgreementConfig().apiData()!!
        assertEquals(listOf("用户协议", "隐私政策"), pages.map { it.name })
        val first = StubServer.lastHeaders
        assertEquals("xtdcgl", first["reqappsource"]!![0])
        assertEquals("100", first["appver"]!![0])
        assertTrue(first["reqtime"]!![0].toLong() > 0)
        assertNotNull(first["brand"])
        // The first call may carry no cookie if no session exists yet. When one is there, the
        // second call must send the same value.
        val sid = first["cookie"]?.get(0)

        XTRetrofitClient(NEW_URL).service.getAgreementConfig()
        // A new client is built for the second call, yet it still sends the sid cookie, so the
        // cookie store outlives a single client.
        val cookie = StubServer.lastHeaders["cookie"]!![0]
        assertTrue(cookie, cookie.startsWith("sid="))
        if (sid != null) assertEquals(sid, cookie)
    }

    @Test
    fun aRefusedOrFailedFeedbackIsAnError() = runBlocking {
        val repository = FeedbackRepository(DataSource())
        // A blank content is refused by the server. The repository puts its own fixed text in
        // front of the server's message.
        val refused = repository.feedback(XTFeedbackBean(" ", "13812345678"))
        assertTrue(refused is XTResultData.Error)
        assertEquals("Failed to get feedback反馈内容不能为空", (refused as XTResultData.Error).exception.message)

        val stored = repository.feedback(XTFeedbackBean("好用", "13812345678"))
        assertEquals(XTResultData.Success("反馈成功"), stored)
    }
}
