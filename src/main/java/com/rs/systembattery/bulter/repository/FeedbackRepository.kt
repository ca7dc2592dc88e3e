/*
 * Hands feedback straight to its DataSource and returns the resulting XTResultData unchanged.
 */
package com.rs.systembattery.bulter.repository

import com.rs.systembattery.bulter.bean.XTFeedbackBean
import com.rs.systembattery.bulter.bean.XTResultData

class FeedbackRepository (
        private val remoteDataSource: DataSource
){

    suspend fun feedback(bean: XTFeedbackBean): XTResultData<String> {
        return remoteDataSource.feedback(bean)
    }

}
