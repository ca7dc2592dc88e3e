package com.rs.systembattery.bulter.repository

import com.rs.systembattery.bulter.bean.XTFeedbackBean
import com.rs.systembattery.bulter.bean.XTResultData

class FeedbackRepository (
        private val feedbackZHRemoteDataSource: DataSource
){

    suspend fun feedback(bean: XTFeedbackBean): XTResultData<String> {
        val result =  feedbackZHRemoteDataSource.feedback(bean)
        // The data source result is returned unchanged, whether Success or Error.
        if (result is XTResultData.Success) {

        }
        return result
    }

}
