/*
 * Holds one PersistentCookieJar for the whole process that caches cookies in memory and persists
 * them to SharedPreferences. It is built on first access to the object, so
 * XTMyApplication.getContext() must be usable by then.
 */
package com.rs.systembattery.bulter.ext

import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.rs.systembattery.bulter.app.XTMyApplication

object CookieJarHolder {
    private val persistor = SharedPrefsCookiePersistor(XTMyApplication.getContext())

    private val cookieJar = PersistentCookieJar(SetCookieCache(), persistor)

    fun getCookieJar(): PersistentCookieJar {
        return cookieJar
    }
}
