/*
 * Stores a tapped search result as mAudioBean, then asks the fragment to check permission.
 */
package com.rs.systembattery.bulter.ui.ring

class XTSearchBeanClickListener(private val fragment: XTRingFragment): XTSearchAdapter.Linstener {
    override fun onClick(bean: XTColumnListBean.Data) {
        fragment.mAudioBean = bean
        fragment.checkAndRequestPermission()
    }

}
