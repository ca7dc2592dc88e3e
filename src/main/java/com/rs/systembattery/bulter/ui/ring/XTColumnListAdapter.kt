package com.rs.systembattery.bulter.ui.ring

/**
 * A column's ring rows: the same rows, buttons and listener as the search results.
 */
class XTColumnListAdapter : XTSearchAdapter() {
    interface Linstener : XTSearchAdapter.Linstener
}
