/*
 * Declares the app's Retrofit endpoints, all as suspend functions. The paths are relative, so each
 * call works only on a service built with the matching base URL from getHost. The POST calls reply
 * in the XTApiResult envelope, so callers check code or use apiData. The GET calls take free-form
 * query maps and return their beans directly, with no status check here.
 */
package com.rs.systembattery.bulter.apix

import com.rs.systembattery.bulter.bean.GamesBean
import com.rs.systembattery.bulter.bean.XTAgreementConfig
import com.rs.systembattery.bulter.bean.XTFeedbackBean
import com.rs.systembattery.bulter.bean.XTUpdateBean
import com.rs.systembattery.bulter.bean.XTUpdateRequest
import com.rs.systembattery.bulter.ui.ring.XTColumnListBean
import com.rs.systembattery.bulter.ui.ring.XTColumnSutBean
import com.rs.systembattery.bulter.ui.ring.XTRmSearchBean

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap

/**
 * Kotlin would emit Map<String, Any> as a wildcard type in the Java signature, and Retrofit
 * rejects wildcard parameter types, so this keeps the QueryMap parameters usable.
 */
@JvmSuppressWildcards
interface XTApiService {

    /**
     * 获取更新数据
     */
    @POST("ntyyap/agmbrv/configInfo/list.json")
    suspend fun getUpdate(@Body request:XTUpdateRequest) : XTApiResult<XTUpdateBean>

    @POST("ntyyap/agmbrv/protocol/config/getConfig.json")
    suspend fun getAgreementConfig() : XTApiResult<List<XTAgreementConfig>>

    @POST("ntyyap/agmbrv/feedback/add.json")
    suspend fun getFeedResult(@Body bean:XTFeedbackBean) : XTApiResult<String>


    /**
     * Returns GamesBean as parsed; any status field inside it is not checked here.
     */
    @GET("jzw/search")
    suspend fun getGamesList(@QueryMap params: Map<String, Any>) : GamesBean


    @GET("p/q_colres")
    suspend fun getColumnList(@QueryMap params: Map<String, Any>) : XTColumnListBean

    @GET("p/q_col_sub")
    suspend fun getColumnSub(@QueryMap params: Map<String, Any>) : XTColumnSutBean

    @GET("p/q_skw")
    suspend fun getRmSearchList(@QueryMap params: Map<String, Any>) : XTRmSearchBean

    /**
     * 搜索结果列表
     */
    @GET("p/search")
    suspend fun getSearchLbList(@QueryMap params: Map<String, Any>) : XTColumnListBean
}
