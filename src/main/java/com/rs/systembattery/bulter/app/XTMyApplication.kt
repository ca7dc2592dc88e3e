/*
 * Starts the app: it keeps itself in `instance` for getContext(), initialises MMKV storage, then
 * starts Koin with this app context and `modules`.
 */
package com.rs.systembattery.bulter.app

import android.app.Application
import android.content.Context
import com.tencent.mmkv.MMKV
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class XTMyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        MMKV.initialize(this)
        startKoin {
            androidContext(this@XTMyApplication)
            modules(modules)
        }
    }

    companion object {
        lateinit var instance: XTMyApplication

        @JvmStatic
        fun getContext(): Context = instance
    }
}
