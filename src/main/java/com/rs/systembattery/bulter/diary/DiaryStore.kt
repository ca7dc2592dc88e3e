package com.rs.systembattery.bulter.diary

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rs.systembattery.bulter.ext.getDiaryId
import com.rs.systembattery.bulter.ext.setDiaryId
import com.rs.systembattery.bulter.util.SJMmkvUtil

/**
 * All diaries, kept as one JSON list under the key "diary_records", in the order they were first
 * stored.
 */
object DiaryStore {
    private const val KEY = "diary_records"

    fun getDiaryRecords(): List<DiaryRecord> {
        val json = SJMmkvUtil.getString(KEY)
        if (TextUtils.isEmpty(json)) {
            return mutableListOf()
        }
        return Gson().fromJson(json, DiaryListType().type)
    }

    /**
     * A record with id 0 is added with the next id (which it keeps); any other replaces the stored
     * record with the same id.
     */
    fun save(record: DiaryRecord) {
        val list = getDiaryRecords().toMutableList()
        if (record.id == 0) {
            record.id = getDiaryId() + 1
            setDiaryId(record.id)
            list.add(record)
        } else {
            list[list.indexOfFirst { it.id == record.id }] = record
        }
        SJMmkvUtil.set(KEY, Gson().toJson(list))
    }
}

/**
 * Carries the generic List<DiaryRecord> type so Gson can deserialize the diaries.
 */
class DiaryListType : TypeToken<List<DiaryRecord>>()
