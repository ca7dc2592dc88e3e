package com.rs.systembattery.bulter.ui.mine;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Notes the web screen's content-debugging switch, which Robolectric's WebView drops. */
@Implements(WebView.class)
public class DebugSwitch extends ShadowWebView {
    static Boolean enabled;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean on) {
        enabled = on;
    }
}
