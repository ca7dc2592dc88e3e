/*
 * Keeps the search history as a JSON string list under one MMKV key. Each call reads the stored
 * list, edits it in memory and writes it back, so nothing is cached between calls. The newest
 * entry sits at the end of the list.
 */
package com.rs.systembattery.bulter.ui.ring

import android.text.TextUtils
import com.google.gson.Gson
import com.rs.systembattery.bulter.util.SJMmkvUtil

class XTSearchHiUtils {

    /**
     * All equal entries are removed before the name is appended, so re-searching a name moves it
     * to the end. For example, inserting "a" into ["a","b"] gives ["b","a"].
     */
    fun insertHistory(name: String) {
        val historyList = getHistoryList()
        val iterator = historyList.iterator()
        while (iterator.hasNext()) {
            if (iterator.next() == name) {
                iterator.remove()
            }
        }
        historyList.add(name)
        setHistoryList(historyList)
    }

    /**
     * A missing or empty stored value yields a new empty mutable list in place of a Gson parse.
     */
    fun getHistoryList(): MutableList<String> {
        val string = SJMmkvUtil.getString("ssls_lb")
        if (TextUtils.isEmpty(string)) {
            return mutableListOf()
        }
        val type = HistoryListType().type
        return Gson().fromJson(string, type)
    }

    fun deleteHistoryList(name: String): List<String> {
        val historyList = getHistoryList()
        val iterator = historyList.iterator()
        while (iterator.hasNext()) {
            if (iterator.next() == name) {
                iterator.remove()
            }
        }
        setHistoryList(historyList)
        return historyList
    }

    /**
     * An empty list is stored as an empty string, which matches the empty check in getHistoryList.
     */
    fun setHistoryList(list: List<String>) {
        if (list.isEmpty()) {
            SJMmkvUtil.set("ssls_lb", "")
            return
        }
        SJMmkvUtil.set("ssls_lb", Gson().toJson(list))
    }

    fun clearHistory() {
        SJMmkvUtil.set("ssls_lb", "")
    }
}
