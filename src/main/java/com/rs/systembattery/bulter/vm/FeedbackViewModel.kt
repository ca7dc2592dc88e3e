/*
 * Sends a feedback text and phone number through the repository inside viewModelScope and
 * publishes the returned result, success or error, in feedbackResult. A call still pending when
 * the view model is cleared is cancelled with it.
 */
package com.rs.systembattery.bulter.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rs.systembattery.bulter.bean.XTFeedbackBean
import com.rs.systembattery.bulter.bean.XTResultData
import com.rs.systembattery.bulter.repository.FeedbackRepository
import kotlinx.coroutines.launch

class FeedbackViewModel(private val repository: FeedbackRepository) : ViewModel() {
    val feedbackResult = MutableLiveData<XTResultData<String>>()

    fun feedback(content: String, phone: String) {
        viewModelScope.launch {
            feedbackResult.value = repository.feedback(XTFeedbackBean(content, phone))
        }
    }
}
