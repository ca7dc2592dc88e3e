/*
 * Stores the tapped item on the fragment before the permission check, so mAudioBean is set first.
 */
package com.rs.systembattery.bulter.ui.ring

class XTRingColumnClickListener(private val fragment: XTRingFragment) : XTColumnListAdapter.Linstener {
    override fun onClick(bean: XTColumnListBean.Data) {
        fragment.mAudioBean = bean
        fragment.checkAndRequestPermission()
    }
}
