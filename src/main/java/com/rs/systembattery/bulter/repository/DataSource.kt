/*
 * Sends feedback through a NEW_URL client inside safeApiCall. Code 200 maps to Success with the
 * reply's data. Any other code maps to Error wrapping an IOException built from the server
 * message.
 */
package com.rs.systembattery.bulter.repository

import com.rs.systembattery.bulter.apix.NEW_URL
import com.rs.systembattery.bulter.apix.XTRetrofitClient
import com.rs.systembattery.bulter.bean.XTFeedbackBean
import com.rs.systembattery.bulter.bean.XTResultData
import com.rs.systembattery.bulter.util.safeApiCall
import java.io.IOException

class DataSource{

    suspend fun feedback(bean: XTFeedbackBean): XTResultData<String> {
        return safeApiCall {

            requestFeedback(bean)

        }
    }

    private suspend fun requestFeedback(bean: XTFeedbackBean):XTResultData<String> {

        // A new client and service are constructed on every call.
        val response  = XTRetrofitClient(NEW_URL).service.getFeedResult(bean)
        if (response.code == 200) {
            return XTResultData.Success(response.data)
        }
        return XTResultData.Error(IOException("Failed to get feedback" + response.message))
    }

}
