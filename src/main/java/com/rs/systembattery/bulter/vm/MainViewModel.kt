/*
 * Calls the update endpoint once from init, on a client built for NEW_URL. It sets updateInfo only
 * when the reply carries data.
 */
package com.rs.systembattery.bulter.vm

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.rs.systembattery.bulter.apix.NEW_URL
import com.rs.systembattery.bulter.apix.XTRetrofitClient
import com.rs.systembattery.bulter.bean.XTUpdateBean
import com.rs.systembattery.bulter.bean.XTUpdateRequest
import com.rs.systembattery.bulter.repository.MainRepository
import com.rs.systembattery.bulter.util.LogUtils
import kotlinx.coroutines.launch

/**
 * Asks the backend for the update configuration as soon as the home screen makes it.
 */
class MainViewModel(repository: MainRepository) : ViewModel() {
    val updateInfo = MutableLiveData<XTUpdateBean>()

    init {
        viewModelScope.launch {
            try {
                // A null apiData() leaves updateInfo without a value, so its observers are not
                // called. Any exception, such as a network failure, is only logged and has the
                // same effect.
                XTRetrofitClient(NEW_URL).service.getUpdate(XTUpdateRequest()).apiData()?.let { updateInfo.value = it }
            } catch (e: Exception) {
                LogUtils.e("update check failed: $e")
            }
        }
    }
}
