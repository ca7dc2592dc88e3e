/*
 * Hosts one WebView page whose start address comes from the launching Intent, and lets page script
 * call back into the activity through a JavaScript bridge. initData reads the extras first, then
 * initViewsAndEvents configures the WebView, loads the start address and wires the back button.
 * The WebViewClient routes each navigation: payment gateway URLs are reloaded with an added
 * Referer and their redirect_url query value saved, the pay scheme is handed to an external app,
 * and everything else loads in place. onResume then loads any saved redirect. After the first page
 * from the start address's origin finishes, a stored token is written into localStorage and the
 * page is reloaded once, guarded by isLoad.
 */
package com.rs.systembattery.bulter.ui.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.rs.systembattery.bulter.R
import com.rs.systembattery.bulter.ui.base.XTBaseActivity
import com.rs.systembattery.bulter.util.SJSPUtils
import com.rs.systembattery.bulter.util.SJStatusBarUtil
import com.rs.systembattery.bulter.util.SJToastUtils
import kotlinx.android.synthetic.main.zh_app_web_activity.*

/**
 * H5界面
 */
class OtherH5Activity : XTBaseActivity() {
    // Start address; when empty nothing is loaded and isSameOriginAsStartUrl returns false for
    // every page.
    private var mUrl: String? = null
    private var mInitTitle: String? = null
    // One-shot guard: stays false until the token has been injected and the page reloaded, so the
    // onPageFinished that follows the reload does not inject again and loop.
    var isLoad = false
    // Set when a gateway URL is intercepted, then loaded and cleared by onResume, so the redirect
    // runs once, on returning from the external payment app.
    private var redirect_url: String? = null

    protected fun getBundleExtras(extras: Bundle) {
        mUrl = extras.getString("url", "")
        mInitTitle = extras.getString("title", "")
    }

    override fun initView(bundle: Bundle?) {

    }

    override fun setLayoutId(): Int {
        return R.layout.zh_app_web_activity
    }

    // Settings and both clients are installed before loadUrl, so the first navigation already goes
    // through webClien and the token logic.
    protected fun initViewsAndEvents() {
        SJStatusBarUtil.setPaddingSmart(this, rl_top)
        SJStatusBarUtil.darkMode(this,true)
        initWebView()
        if (!TextUtils.isEmpty(mUrl)) {
            webView.loadUrl(mUrl!!)
        }
        initLisenter()
    }

    private fun initWebView() {
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webView.webViewClient = webClien
        webView.webChromeClient = webChomrClient
        webSettings.javaScriptCanOpenWindowsAutomatically = true//支持通过js打开新窗口
        //设置缓存模式
        webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webSettings.setSupportZoom(true)//支持缩放
        webSettings.useWideViewPort = true
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webSettings.displayZoomControls = true
        webSettings.defaultFontSize = 12
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//设置WebView调试模式（仅可调试的构建）
            // The infix and binds tighter than !=, so this tests flags and FLAG_DEBUGGABLE for a
            // non-zero result.
            WebView.setWebContentsDebuggingEnabled(0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
        }
        // Exposes this activity's @JavascriptInterface methods, such as goMain, to page script
        // under the name android.
        webView.addJavascriptInterface(this, "android")
    }

    val webChomrClient = object : WebChromeClient() {
        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            tv_title.text = title
        }
    }
    val webClien = object : WebViewClient() {
        // Every path returns true, so the WebView never navigates by itself; each allowed URL is
        // loaded explicitly below.
        override fun shouldOverrideUrlLoading(wv: WebView, url: String): Boolean {
            try {
                if (url.startsWith("https://wx.tenpay.com/cgi-bin")) {
                    val uri = Uri.parse(url);
                    // For a gateway URL carrying ?redirect_url=X, X is kept until onResume.
                    redirect_url = uri.getQueryParameter("redirect_url")
                    val extraHeaders = HashMap<String, String>()
                    extraHeaders["Referer"] = "https://app.example/h5/"
                    webView.loadUrl(url, extraHeaders)
                    return true
                } else if (url.startsWith("weixin://wap/pay?")) {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.data = Uri.parse(url) //uri是微信支付链接
                    // If no app handles the scheme, startActivity throws and the catch below shows
                    // a toast and steps back in history.
                    startActivity(intent)
                    return true
                } else {
                    webView.loadUrl(url);
                }
            } catch (e: Exception) {
                SJToastUtils.showShort("检测到您还未安装微信")
                webView.goBack()
            }

            return true
        }

        override fun onReceivedSslError(view: WebView?, sslErrorHandler: SslErrorHandler, error: SslError?) {
            // Every certificate error aborts the load.
            sslErrorHandler.cancel()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // 将token写入localStorage后重新加载页面
            if (!isSameOriginAsStartUrl(url)) {
                return
            }
            // evaluateJavascript exists from KITKAT; older versions run the same script through a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (!isLoad) {
                    webView.evaluateJavascript("window.localStorage.setItem('token','" + SJSPUtils.getInstance().getString("token") + "');", null)
                    // Reloading lets page scripts that read localStorage at startup see the token.
                    webView.reload()
                    isLoad = true
                }
            } else if (!isLoad) {
                webView.loadUrl("javascript:(function(){window.localStorage.setItem('token','" + SJSPUtils.getInstance().getString("token") + "')})()")
                webView.reload()
                isLoad = true
            }
        }
    }

    private fun isSameOriginAsStartUrl(url: String?): Boolean {
        if (TextUtils.isEmpty(mUrl) || TextUtils.isEmpty(url)) {
            return false
        }
        val base = Uri.parse(mUrl)
        val target = Uri.parse(url)
        return base.scheme != null && base.host != null &&
                base.scheme.equals(target.scheme, true) &&
                base.host.equals(target.host, true) &&
                base.port == target.port
    }

    override fun onResume() {
        super.onResume()
        // Restarts the timers and rendering paused while the activity was in the background.
        webView.resumeTimers()
        webView.onResume()
        if (!TextUtils.isEmpty(redirect_url)) {
            webView.loadUrl(redirect_url!!)
            redirect_url = null
        }
    }

    override fun initData() {
        val extras = intent.extras
        if (extras != null) {
            getBundleExtras(extras)
        }
        initViewsAndEvents()
    }

    fun initLisenter() {
        iv_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
    }

    // Also clears the static callback, so the companion stops holding whatever was passed to
    // setWebLoadCallBack.
    override fun finish() {
        super.finish()
        setWebLoadCallBack(null)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key closes the activity instead of walking the WebView history.
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> finish()
        }
        return super.onKeyDown(keyCode, event)
    }

    // Scans the installed packages for one fixed package name, returning false when the list is
    // null or has no match.
    fun isWeixinAvilible(context: Context): Boolean {
        val packageManager = context.packageManager// 获取packagemanager
        val pinfo = packageManager.getInstalledPackages(0)// 获取所有已安装程序的包信息
        if (pinfo != null) {
            for (i in pinfo.indices) {
                val pn = pinfo[i].packageName
                if (pn == "com.tencent.mm") {
                    return true
                }
            }
        }
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Exceptions during teardown are swallowed.
            webView.removeAllViews()
            webView.destroy()
        } catch (e: Exception) {
        }
    }

    companion object {
        /**
         * Static and shared by every instance; set from outside and reset to null in finish.
         */
        private var webLoadCallBack: XTWebHelper.WebLodCallBack? = null

        @JvmStatic
        fun setWebLoadCallBack(callBack: XTWebHelper.WebLodCallBack?) {
            webLoadCallBack = callBack
        }
    }

    @JavascriptInterface
    fun goMain() {
        val intent = Intent()
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
