/*
 * Hosts one web app in a Tencent X5 WebView and connects it to native Android features: file
 * picking for uploads, download confirmation, video playback modes, title bar control and app
 * self-update. initData wires the web view's key listener, clients, settings and two JavaScript
 * bridges, loads the start page, then starts the update check. A file-chooser callback from the
 * page is parked in uploadFile or uploadFiles until onActivityResult answers it under request code
 * 0. The install-permission settings screen returns under REQUEST_CODE_APP_INSTALL and resumes the
 * update from updatePath and updateContent stored earlier.
 */
package com.caldedor.touch

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.widget.Toast

import com.caldedor.BaseActivity
import com.tencent.smtt.sdk.CookieSyncManager
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : BaseActivity() {

    /**
     * Supplies the layout whose views (toolbar, web, tv_title) are reached through the synthetic
     * import.
     */
    override fun getLayoutById(): Int {
        return R.layout.activity_main
    }

    /**
     * Both helpers are lazy, so each is built on its first use and then reused for the life of the
     * activity.
     */
    private val appApiService by lazy { AppApiService() }
    private val downloadManager by lazy { DownloadManager() }
    override fun initData() {
        setSupportActionBar(toolbar)
        toolbar.title = ""
        supportActionBar?.title = ""
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setHomeButtonEnabled(true)
        // Only ACTION_DOWN is handled, so one key press runs onBackPressed once rather than again
        // on key up; returning true consumes the event.
        web.setOnKeyListener { v, keyCode, keyEvent ->
            if ((keyEvent.action == KeyEvent.ACTION_DOWN)
                && (keyCode == KeyEvent.KEYCODE_BACK)) {
                onBackPressed()
                true
            } else false
        }
        // Both file-chooser variants store the page's callback and open the same picker; the
        // answer arrives later in onActivityResult.
        web.webChromeClient = object : com.tencent.smtt.sdk.WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
            }

            override fun openFileChooser(uploadMsg: com.tencent.smtt.sdk.ValueCallback<Uri>?,acceptType: String?, capture: String?) {
                uploadFile = uploadMsg
                this@MainActivity.openFileChooseProcess()
            }

            // Returning true tells the web view that this callback will be answered, whether with
            // a pick or with null.
            override fun onShowFileChooser(webView: WebView, filePathCallback: com.tencent.smtt.sdk.ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                uploadFiles = filePathCallback
                this@MainActivity.openFileChooseProcess()
                return true
            }

        }
        window.setFormat(PixelFormat.TRANSLUCENT)
        web.view.overScrollMode = View.OVER_SCROLL_ALWAYS
        // Exposed to page script as "Android"; each method sets one video playback mode through
        // the X5 extension.
        web.addJavascriptInterface(
                object :WebViewJavaScriptFunction{
                    override fun onJsFunctionCalled(tag: String) {
                    }
                    @JavascriptInterface
                    fun onX5ButtonClicked() {
                        enableX5FullscreenFunc()
                    }
                    @JavascriptInterface
                    fun onCustomButtonClicked() {
                        disableX5FullscreenFunc()
                    }
                    @JavascriptInterface
                    fun onLiteWndButtonClicked() {
                        enableLiteWndFunc()
                    }
                    @JavascriptInterface
                    fun onPageVideoClicked() {
                        enablePageVideoFunc()
                    }
                },"Android")
        // startUrl holds the URL of the page that last started loading. A request for exactly that
        // URL is reloaded in this view and reported as handled; any other URL returns false so the
        // web view loads it itself. Example: the page at A starts, then asks to load A again, so
        // loadUrl(A) runs.
        web.webViewClient = object : WebViewClient() {

            private var startUrl: String? = null

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (!startUrl.isNullOrEmpty() && startUrl == url) {
                    view?.loadUrl(url)
                    return true
                }
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                startUrl = url
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
            }
        }
        // These settings are applied before loadUrl, so the first page already has JavaScript, DOM
        // storage and file access.
        web.settings.run {
            setAllowFileAccess(true)//设置可以访问文件
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS//支持内容重新布局
            setSupportZoom(true)//支持缩放
            builtInZoomControls = true//启用内置缩放控件
            useWideViewPort = true//使用宽视口
            setSupportMultipleWindows(false)//不支持多窗口
            setAppCacheEnabled(true)//开启H5(APPCache)缓存功能
            domStorageEnabled = true//开启DomStorage缓存功能
            javaScriptEnabled = true//启用JavaScript
            setGeolocationEnabled(true)//开启定位
            pluginState = WebSettings.PluginState.ON_DEMAND
        }

        // Second bridge, reached from page script as "AndroidObj"; see JavaScriptinterface.
        web.addJavascriptInterface(JavaScriptinterface(this), "AndroidObj")
        web.loadUrl("https://app.example/")
        // createInstance must run before getInstance, or the sync call has no manager to use.
        CookieSyncManager.createInstance(this)
        CookieSyncManager.getInstance().sync()
        //文件下载链接监听
        web.setDownloadListener { url, _, contentDisposition, mimetype, _ ->
            showDownloadIconDialog(url, contentDisposition, mimetype)
        }

        // Starts the update check last, after the page load has been requested.
        requestUpdateVersion()
    }

    /**
     * Update details kept while the user grants install permission, read back in onActivityResult.
     */
    private var updatePath: String? = null
    private var updateContent: String? = null

    /**
     * Awaits the update info, waits 3 s, then compares its versionCode with the installed one.
     * Example: server 12 and installed 11 opens the download dialog, while 11 and 11 does nothing.
     * On Android O and later, without install permission, it shows a toast, stores the details and
     * opens the settings screen. Any exception, such as a failed request, is printed and
     * swallowed, so no dialog appears.
     */
    private fun requestUpdateVersion() = launch {
        try {
            val update = appApiService.templateAsync().await()
            delay(3000)
            if(update!=null && update.versionCode>getVersionCode(this@MainActivity)){
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                    if (isHasInstallPermissionWithO(this@MainActivity)){
                        downloadManager.showDownDialog(this@MainActivity,update.down_apkPath,update.verupContent)
                    }else{
                        Toast.makeText(this@MainActivity, "请授权技能航空安装下载应用", Toast.LENGTH_LONG).show()
                        updatePath = update.down_apkPath
                        updateContent = update.verupContent
                        startInstallPermissionSettingActivity(this@MainActivity)
                    }
                }else{
                    downloadManager.showDownDialog(this@MainActivity,update.down_apkPath,update.verupContent)
                }
            }
        }catch (ex:Exception){
            println("----"+ex.message)
            ex.printStackTrace()
        }
    }

    companion object{
        /**
         * Kept apart from request code 0, which the file chooser uses.
         */
        const val REQUEST_CODE_APP_INSTALL = 1001
    }

    /**
     * Pending callbacks, one for each chooser variant; each is cleared once answered.
     */
    private var uploadFile: com.tencent.smtt.sdk.ValueCallback<Uri>? = null
    private var uploadFiles: com.tencent.smtt.sdk.ValueCallback<Array<Uri>>? = null

    /**
     * Dispatches on resultCode first. On RESULT_OK, request 0 sends the picked Uri to whichever
     * callback is pending, and the array callback gets a one-element array or null.
     * REQUEST_CODE_APP_INSTALL reopens the download dialog only if a path was stored.
     * RESULT_CANCELED answers both callbacks with null whatever the request code. Other result
     * codes leave the callbacks pending.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        when (resultCode) {
            Activity.RESULT_OK ->when(requestCode){
                0-> {
                    if (null != uploadFile) {
                        val result = if (intent == null || resultCode != Activity.RESULT_OK) null else intent.data
                        uploadFile?.onReceiveValue(result)
                        uploadFile = null
                    }
                    if (null != uploadFiles) {
                        val result = if (intent == null || resultCode != Activity.RESULT_OK) null else intent.data
                        if (result != null) {
                            uploadFiles?.onReceiveValue(arrayOf(result))
                        } else {
                            uploadFiles?.onReceiveValue(null)
                        }
                        uploadFiles = null
                    }
                }
                REQUEST_CODE_APP_INSTALL->{
                    updatePath?.let {
                        downloadManager.showDownDialog(this, it,updateContent)
                    }
                }
            }

            Activity.RESULT_CANCELED -> {
                if (null != uploadFile) {
                    uploadFile?.onReceiveValue(null)
                    uploadFile = null
                }
                uploadFiles?.onReceiveValue(null)
                uploadFiles = null
            }
        }
    }


    /**
     * Lets the user pick any openable file; the result comes back under request code 0.
     */
    private fun openFileChooseProcess() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "*/*"
        this@MainActivity.startActivityForResult(
                Intent.createChooser(i, "选择文件"),
                0)
    }

    /**
     * The four video-mode methods differ only in three Bundle values: X5 fullscreen (false, false,
     * 2), standard fullscreen (true, false, 2), small window (false, true, 2) and in-page (false,
     * false, 1). Each does nothing when x5WebViewExtension is null.
     */
    private fun enableX5FullscreenFunc() {
        if (web!!.x5WebViewExtension != null) {
            Toast.makeText(this, "开启X5全屏播放模式", Toast.LENGTH_LONG).show()
            val data = Bundle()

            data.putBoolean("standardFullScreen", false)// true表示标准全屏，false表示X5全屏

            data.putBoolean("supportLiteWnd", false)// false：关闭小窗；true：开启小窗

            data.putInt("DefaultVideoScreen", 2)// 1：以页面内开始播放，2：以全屏开始播放

            web!!.x5WebViewExtension.invokeMiscMethod("setVideoParams", data)
        }
    }

    /**
     * Standard fullscreen, no small window, playback starts in fullscreen.
     */
    private fun disableX5FullscreenFunc() {
        if (web!!.x5WebViewExtension != null) {
            Toast.makeText(this, "恢复webkit初始状态", Toast.LENGTH_LONG).show()
            val data = Bundle()

            data.putBoolean("standardFullScreen", true)// true表示标准全屏，false表示X5全屏

            data.putBoolean("supportLiteWnd", false)// false：关闭小窗；true：开启小窗

            data.putInt("DefaultVideoScreen", 2)// 1：以页面内开始播放，2：以全屏开始播放

            web!!.x5WebViewExtension.invokeMiscMethod("setVideoParams", data)
        }
    }

    /**
     * Same as X5 fullscreen except supportLiteWnd is true.
     */
    private fun enableLiteWndFunc() {
        if (web!!.x5WebViewExtension != null) {
            Toast.makeText(this, "开启小窗模式", Toast.LENGTH_LONG).show()
            val data = Bundle()

            data.putBoolean("standardFullScreen", false)// true表示标准全屏，false表示X5全屏

            data.putBoolean("supportLiteWnd", true)// false：关闭小窗；true：开启小窗

            data.putInt("DefaultVideoScreen", 2)// 1：以页面内开始播放，2：以全屏开始播放

            web!!.x5WebViewExtension.invokeMiscMethod("setVideoParams", data)
        }
    }

    /**
     * Only mode with DefaultVideoScreen 1, so playback starts inside the page.
     */
    private fun enablePageVideoFunc() {
        if (web!!.x5WebViewExtension != null) {
            Toast.makeText(this, "页面内全屏播放模式", Toast.LENGTH_LONG).show()
            val data = Bundle()

            data.putBoolean("standardFullScreen", false)// true表示标准全屏，false表示X5全屏

            data.putBoolean("supportLiteWnd", false)// false：关闭小窗；true：开启小窗

            data.putInt("DefaultVideoScreen", 1)// 1：以页面内开始播放，2：以全屏开始播放

            web!!.x5WebViewExtension.invokeMiscMethod("setVideoParams", data)
        }

    }

    /**
     * The web view is destroyed before the activity's own teardown.
     */
    override fun onDestroy() {
        web?.destroy()
        super.onDestroy()
    }

    /**
     * The toolbar's home arrow follows the same rules as the back key.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Time of the last "press again to exit" toast; starting at 0 makes the first press always
     * show the toast.
     */
    private var exitTime: Long = 0
    /**
     * Goes back in web history unless the web view has no history, or the page is the start URL or
     * any URL containing "/login". In those cases two presses within 2000 ms exit. Example: a
     * press at t=10000 shows the toast; a press at 11500 (gap 1500) exits, but one at 12500 (gap
     * 2500) shows the toast again.
     */
    override fun onBackPressed() {
        if (web.canGoBack()) {
            if (web.url == "https://app.example/" || web.url.indexOf("/login") != -1) {
                if (System.currentTimeMillis() - exitTime <= 2000) {
                    finish()
                    System.exit(0)
                } else {
                    Toast.makeText(applicationContext, "再按一次退出程序", Toast.LENGTH_SHORT).show()
                    exitTime = System.currentTimeMillis()
                }
            } else {
                web.goBack()//返回上个页面
            }
        } else {
            if (System.currentTimeMillis() - exitTime <= 2000) {
                finish()
                System.exit(0)
            } else {
                Toast.makeText(applicationContext, "再按一次退出程序", Toast.LENGTH_SHORT).show()
                exitTime = System.currentTimeMillis()
            }
        }
    }


    /**
     * 显示下载确认对话框
     */
    private fun showDownloadIconDialog(url: String, contentDisposition: String, mimetype: String?) {
        // Confirming hands the URL, content disposition and MIME type to
        // FileDownloadManager.downloadBySystem; cancelling only dismisses the dialog.
        val downloadDialog = android.app.AlertDialog.Builder(this)
                .setMessage("是否下载此文件？")
                .setNegativeButton("取消") { dialog, which -> dialog.dismiss() }
                .setPositiveButton("确认") { dialog, which ->
                    FileDownloadManager.downloadBySystem(this@MainActivity, url, contentDisposition, mimetype)
                }
                .create()
        downloadDialog.show()
    }


    /**
     * 判断8.0安装权限
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun isHasInstallPermissionWithO(context: Context?): Boolean {
        // A null context counts as no permission.
        return if (context == null) {
            false
        } else context.packageManager.canRequestPackageInstalls()

    }

    /**
     * 开启安装未知来源权限
     */
    @TargetApi(Build.VERSION_CODES.O)
    private fun startInstallPermissionSettingActivity(context: Context?) {
        if (context == null) {
            return
        }
        // The package: URI opens the unknown-sources setting for this app itself.
        val uri = Uri.parse("package:$packageName")
        startActivityForResult(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri),
                REQUEST_CODE_APP_INSTALL)
    }


    /**
     * 获取本地软件版本号
     */
    fun getVersionCode(context: Context): Int {
        // Stays 0 if the package lookup fails, so any server versionCode above 0 then counts as
        // newer.
        var versionCode = 0
        val pm = context.packageManager
        try {
            versionCode = pm.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionCode
    }


    /**
     * Methods called from page script as AndroidObj; each moves its work onto the UI thread with
     * runOnUiThread.
     */
    inner class JavaScriptinterface constructor(val activity: Activity) {

        @JavascriptInterface
        fun showBackIcon(show: Boolean, title: String, type: Int) {
            runOnUiThread {
                // Titles in this list hide the action bar; any other title shows the bar with that
                // text and an up arrow. Type 1 locks portrait, and any other value follows the
                // sensor.
                val isHideTitle = arrayOf<String>("登录", "首页", "课程", "任务列表", "学习记录", "我的").contains(title)
                if (isHideTitle) {
                    //隐藏title
                    supportActionBar?.hide()
                } else {
                    supportActionBar?.show()
                    tv_title.text = title
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                }
                requestedOrientation = if (type == 1) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR
            }
        }

        /**
         *  下载证书
         */
        @JavascriptInterface
        fun downloadCertificate(pic: String) {
            runOnUiThread {
                // The file name is everything after the last "/". Example: ".../c/cert.png" gives
                // "cert.png", extension png and the MIME type for png. A string without "/" is
                // used whole. An unknown extension leaves type null, which showDownloadIconDialog
                // accepts.
                val fileName = pic.substring(pic.lastIndexOf("/") + 1)
                val mimeTypeMap = MimeTypeMap.getSingleton()
                val extension = MimeTypeMap.getFileExtensionFromUrl(pic)
                val type = mimeTypeMap.getMimeTypeFromExtension(extension)
                println("type:" + type)
                //文件名和文件格式动态获取
                showDownloadIconDialog(pic, "inline;filename=" + fileName, type)
            }
        }
    }


}
