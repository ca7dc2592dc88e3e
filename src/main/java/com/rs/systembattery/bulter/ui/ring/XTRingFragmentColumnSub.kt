/*
 * Loads the sub columns of one fixed parent column and drops those with a given name. It selects
 * the first remaining column as subId, records three known ids, and loads its data. It also wires
 * item clicks to switch the selection and refresh. Any exception ends in toException.
 */
package com.rs.systembattery.bulter.ui.ring

import com.rs.systembattery.bulter.apix.VIDEO_URL
import com.rs.systembattery.bulter.apix.XTRetrofitClient
import com.rs.systembattery.bulter.util.LogUtils
import java.util.HashMap
import java.util.UUID

suspend fun XTRingFragment.fetchColumnSub() {
    try {
        val params = HashMap<String, Any>()
        params["a"] = "YOUR_APP_ID"
        params["id"] = "324821"
        params["px"] = 0
        params["ps"] = 20
        // A UUID is 36 characters. Removing its 4 hyphens leaves a 32-character hex string.
        params["tc"] = UUID.randomUUID().toString().replace("-", "")

        val response = XTRetrofitClient(VIDEO_URL).service.getColumnSub(params)
        val list = response.data
            ?.cols
            ?.filter { !it.name.equals("轮播图") }
        // Only a filtered list with at least one column is taken.
        if (!list.isNullOrEmpty()) {
            cloumnSub = list
            // Marking the first column selected keeps the adapter's highlight in step with subId.
            cloumnSub!![0].setSelected(true);
            subId = cloumnSub!![0].id
            LogUtils.d("subid ${cloumnSub!![0].id}")
            // Remember the ids of the known sub columns
            for (data in cloumnSub!!) {
                // Ids not among these three leave the fields unchanged, so a missing column keeps
                // any earlier value.
                when (data.id) {
                    "310301" -> {
                        subNewId = data.id
                    }

                    "315497" -> {
                        subHotId = data.id
                    }

                    "317137" -> {
                        subCoolId = data.id
                    }
                }
            }
            columnMPSubAdapter?.setNewInstance(cloumnSub as MutableList<XTColumnSutBean.Data.Col>?)
            getDataList()

            columnMPSubAdapter?.setOnItemClickListener { adapter, view, i ->
                if (mSubPosition == i) return@setOnItemClickListener
                if (isPlaying()) pause()

                mSubPosition = i

                subId = cloumnSub!![i].id
                for (column in cloumnSub!!) {
                    // Only columns whose id equals subId are flagged, so normally exactly one
                    // stays selected.
                    column.setSelected(column.id == subId)
                }
                from = 0
                LogUtils.d("subid click $subId")
                toRefreshGetData()
                columnMPSubAdapter?.notifyDataSetChanged()
            }
        }
    } catch (e: Exception) {
        toException(e)
    }
}
