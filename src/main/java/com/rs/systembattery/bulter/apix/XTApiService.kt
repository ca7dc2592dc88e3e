package com.rs.systembattery.bulter.apix

import com.rs.systembattery.bulter.bean.GamesBean
import com.rs.systembattery.bulter.bean.XTAgreementConfig
import com.rs.systembattery.bulter.bean.XTFeedbackBean
import com.rs.systembattery.bulter.bean.XTUpdateBean
import com.rs.systembattery.bulter.bean.XTUpdateRequest
import com.rs.systembattery.bulter.ui.ring.XTColumnListBean
import com.rs.systembattery.bulter.ui.ring.XTColumnSutBean
import com.rs.systembattery.bulter.ui.ring.XTRmSearchBean

import uvvv.v0Ov.OOOu
import uvvv.v0Ov.OOvvuvvv_2
import uvvv.v0Ov.OvOv00_2
import uvvv.v0Ov.vu0vuO

/**
 * Paths are relative and resolve against the base URL picked in getService. Each method only works
 * through a client built with the host its path belongs to.
 */
interface XTApiService {

    /**
     * 获取更新数据
     */
    @OOOu(OvOv00 = "ntyyap/agmbrv/configInfo/list.json")
    suspend fun getUpdate(@OvOv00_2 request:XTUpdateRequest) : XTApiResult<XTUpdateBean>

    @OOOu(OvOv00 = "ntyyap/agmbrv/protocol/config/getConfig.json")
    suspend fun getAgreementConfig() : XTApiResult<List<XTAgreementConfig>>

    @OOOu(OvOv00 = "ntyyap/agmbrv/feedback/add.json")
    suspend fun getFeedResult(@OvOv00_2 bean:XTFeedbackBean) : XTApiResult<String>


    /**
     * These endpoints return the bean directly with no XTApiResult wrapper, so no code check or
     * apiData() applies to them.
     */
    @OOvvuvvv_2(OvOv00 = "jzw/search")
    suspend fun getGamesList(@vu0vuO params: Map<String, Any>) : GamesBean


    @OOvvuvvv_2(OvOv00 = "p/q_colres")
    suspend fun getColumnList(@vu0vuO params: Map<String, Any>) : XTColumnListBean

    @OOvvuvvv_2(OvOv00 = "p/q_col_sub")
    suspend fun getColumnSub(@vu0vuO params: Map<String, Any>) : XTColumnSutBean

    @OOvvuvvv_2(OvOv00 = "p/q_skw")
    suspend fun getRmSearchList(@vu0vuO params: Map<String, Any>) : XTRmSearchBean

    /**
     * 搜索结果列表
     */
    @OOvvuvvv_2(OvOv00 = "p/search")
    suspend fun getSearchLbList(@vu0vuO params: Map<String, Any>) : XTColumnListBean
}
