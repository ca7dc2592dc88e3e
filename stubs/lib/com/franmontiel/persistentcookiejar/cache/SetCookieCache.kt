// Stand-in for PersistentCookieJar's SetCookieCache: one cookie per name, domain and path, the newest kept.
package com.franmontiel.persistentcookiejar.cache

import okhttp3.Cookie

class SetCookieCache {
    private val cookies = LinkedHashMap<String, Cookie>()

    fun addAll(newCookies: Collection<Cookie>) {
        newCookies.forEach { cookies["${it.name}|${it.domain}|${it.path}"] = it }
    }

    fun removeExpired(now: Long): List<Cookie> {
        val expired = cookies.values.filter { it.expiresAt < now }
        cookies.values.removeAll(expired)
        return expired
    }

    fun cookies(): List<Cookie> = cookies.values.toList()
}
