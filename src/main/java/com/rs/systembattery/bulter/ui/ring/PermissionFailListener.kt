package com.rs.systembattery.bulter.ui.ring

/**
 * No-op callback for when the write-settings permission prompt fails.
 */
class PermissionFailListener : XTSetTingShowDialog.Linstener {
    override fun onClick() {
        // Nothing to do when the permission dialog is dismissed.
    }

}
