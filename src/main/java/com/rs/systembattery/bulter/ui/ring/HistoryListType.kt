/*
 * Holds the generic List<String> type so Gson can deserialize string lists.
 */
package com.rs.systembattery.bulter.ui.ring

import com.google.gson.reflect.TypeToken

class HistoryListType : TypeToken<List<String>>() {
}
