package com.rs.systembattery.bulter.diary

/**
 * Told by WriteDiaryActivity after a diary is saved ("add" or "edit").
 */
interface StatusListener {
    fun onStatusChanged(status: String)
}
