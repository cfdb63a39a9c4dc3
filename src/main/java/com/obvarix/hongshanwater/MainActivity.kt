/*
 * Hosts a web app in an AgentWeb WebView and gives its JavaScript native features through the
 * "android" bridge: QR scanning, location and compass angle, disk-cache key/value storage, video
 * capture, RongCloud single and group calls, and AMap route navigation. initView requests
 * permissions, builds the WebView, registers the sensor helper, starts periodic AMap location with
 * a foreground notification, and then starts ticket VPN login, whose outcomes come back through
 * the LoginResultListener callbacks as toasts. Results that return as activity results are routed
 * in onActivityResult: picked files go to the stored filePathCallback, and QR outcomes are pushed
 * to the page through onScanQrCodeResult. The location listener writes currentLocation, which
 * requestLocation later reads, and loginrong stores the RongCloud token that the single-call
 * methods reuse when they must reconnect.
 */
package com.obvarix.hongshanwater

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.content.FileProvider

import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.maps.MapsInitializer
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Poi
import com.amap.api.navi.AmapNaviPage
import com.amap.api.navi.AmapNaviParams
import com.amap.api.navi.AmapNaviType
import com.amap.api.navi.AmapPageType
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.CacheDiskStaticUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.github.dalsavia.fastjetpack.app.base.BaseAppActivity
import com.github.dalsavia.fastjetpack.js.jsinterface.H5Response
import com.github.dalsavia.fastjetpack.js.jsinterface.model.Location
import com.github.dalsavia.fastjetpack.ui.popup.PhotoSelectPopup
import com.github.dalsavia.fastjetpack.utils.GlideEngine
import com.github.dalsavia.fastjetpack.utils.SensorEventHelper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.just.agentweb.AgentWeb
import com.just.agentweb.WebChromeClient
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.lxj.xpopup.XPopup
import com.obvarix.hongshanwater.databinding.ActivityMainBinding
import com.garsadex.ssl.BaseMessage
import com.garsadex.ssl.IConstants
import com.garsadex.ssl.LoginResultListener
import com.garsadex.ssl.RandCodeListener
import com.garsadex.ssl.SFException
import com.garsadex.ssl.GarsadexAuthManager
import com.garsadex.ssl.common.ErrorCode
import com.uuzuche.lib_zxing.activity.CaptureActivity

import io.rong.callkit.RongCallKit
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation

import java.io.File
import java.io.Serializable
import java.net.URL

import kotlin.jvm.internal.Ref

import me.hgj.jetpackmvvm.ext.util.toJson

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Retrofit

/**
 * Implements LoginResultListener and RandCodeListener so that initLoginParms can register this
 * activity with the auth manager and receive its login progress, result and random-code callbacks.
 */
class MainActivity : BaseAppActivity<MainViewModel, ActivityMainBinding>(), LoginResultListener,
    RandCodeListener {

    private val TAG = "MainActivity"
    private val mVpnAddress = "https://203.0.113.10:60002/"
    /**
     * VPN mode passed to startTicketAuthLogin in startTicketLogin.
     */
    private val mVpnMode = IConstants.VPNMode.L3VPN

    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private lateinit var photoSelectPopup: PhotoSelectPopup

    /**
     * Time of the last back press that showed the exit toast; onBackPressed compares the next
     * press against it.
     */
    private var pressBackTime: Long = 0

    /**
     * Registered in initView and unregistered in onDestroy; requestLocationAngle reads its angle
     * and returns 0f while it is null.
     */
    private var sensorHelper: SensorEventHelper? = null
    /**
     * Stays null until the first fix with errorCode 0, so requestLocation can report success with
     * null data before then.
     */
    private var currentLocation: Location? = null

    /**
     * Assigned by initLoginParms; the non-null assertions in startTicketLogin and
     * addStatusChangedListener depend on initLoginParms running first, while onActivityResult uses
     * a safe call because a result can arrive before that.
     */
    private var mSFManager: GarsadexAuthManager? = null
    private var mVpnAddressURL: URL? = null

    /**
     * When true, the back key first asks for confirmation in onKeyDown; confirming sets it back to
     * false.
     */
    private var needBackConfirm = false

    private lateinit var agentWeb: AgentWeb

    private var myuri: Uri? = null
    private var mImageUri: Uri? = null
    /**
     * Assigned by recordVideo only on API N and above; on older versions it keeps its previous
     * value.
     */
    private var videoUri: Uri? = null     //拍照视频地址
    /**
     * Request code used by recordVideo when it starts the video capture intent.
     */
    private val VIDEO_REQUEST = 120
    private val AUDIO_REQUEST = 130
    private val REQUEST_CODE_CAMERA = 140

    var userIds: ArrayList<String> = ArrayList()
    private var rongstate: String? = null
    private var username: String? = null

    /**
     * Stored by loginrong; setrongvideo and setrongphone pass it to RongIMClient.connect when they
     * need to reconnect, so it is null if loginrong has not run yet.
     */
    private var rongyuntoken: String? = null
    private var createUser: String? = null
    private var sapi2: Sapi? = null
    private var retrofit: Retrofit? = null

    private var userinfodata: UserInfo.DataBean? = null
    private var userno : String? = null
    private var userphone : String? = null

    override fun layoutId(): Int {
        return R.layout.activity_main
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The status bar colour is set before super.onCreate runs.
        BarUtils.setStatusBarColor(this, getColorById(R.color.app_color_liuyy), true)
        super.onCreate(savedInstanceState)
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // The permission request runs asynchronously and initView does not wait for it, so the
        // WebView, sensor, location client and VPN login are all started before the user answers;
        // the callback only shows a toast when at least one permission is refused.
        PermissionUtils.permission(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
        ).callback { isAllGranted: Boolean, granted: List<String?>?, deniedForever: List<String?>?, denied: List<String?>? ->
            if (!isAllGranted) {
                ToastUtils.showShort(
                    "您拒绝了程序运行的必要权限，程序可能无法正常工作"
                )
            }
        }.request()
        // Places the WebView inside the binding's web container and loads Constant.webUrl; the
        // page reaches MainAndroidInterface as window.android, and the chrome client routes its
        // file chooser requests through onShowFileChooser below.
        agentWeb = AgentWeb.with(this)
            .setAgentWebParent(mDatabind.web, LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            .useDefaultIndicator(getColorById(R.color.blue1))
            .addJavascriptInterface("android", MainAndroidInterface())
            .setWebChromeClient(webChromeClient)
            .setWebViewClient(webViewClient)
            .createAgentWeb()
            .ready()
            .go(Constant.webUrl)
        //设置缓存模式
        agentWeb.getWebCreator().getWebView().getSettings()
            .setCacheMode(WebSettings.LOAD_NO_CACHE)
        // Must be created before the page opens an image chooser, because onShowFileChooser uses
        // this lateinit field and would throw if it were still unset.
        photoSelectPopup =
            PhotoSelectPopup(this)
        sensorHelper =
            SensorEventHelper(
                this
            )
        // Sensor listening starts here and stops only in onDestroy, so the angle stays current
        // while the activity exists.
        sensorHelper?.registerSensorListener()
        //启用缩放功能
        agentWeb.getWebCreator().getWebView().getSettings()
            .setBuiltInZoomControls(true)
        agentWeb.getWebCreator().getWebView().getSettings()
            .setSupportZoom(true)
        //隐藏缩放按钮
        agentWeb.getWebCreator().getWebView().getSettings().setDisplayZoomControls(false)
        // Location starts before the VPN login; both run once per creation of the activity.
        startLocationService()
        startTicketLogin()
    }

    override fun onDestroy() {
        super.onDestroy()
        sensorHelper?.unRegisterSensorListener()
        // locationClient is created lazily, and initView always touches it first through
        // startLocationService, so this releases that same client.
        locationClient.onDestroy()
    }

    /**
     * Double-press to exit: a press at t=10000 ms only stores the time and shows the toast, a
     * second press at 11500 ms (1500 < 2000) exits the app, while a second press at 12500 ms just
     * resets the timer; the WebView gets the back key first in onKeyDown, so this runs only when
     * super.onKeyDown passes the key on.
     */
    override fun onBackPressed() {
        if (System.currentTimeMillis() - pressBackTime < 2000) {
            AppUtils.exitApp()
        } else {
            pressBackTime = System.currentTimeMillis()
            ToastUtils.showShort("再按一次返回键退出")
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // With needBackConfirm set, the key is consumed at once and the real back action (web
        // history first, then the activity) runs only after the user confirms the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK && needBackConfirm) {
            XPopup.Builder(this)
                .asConfirm("", "确定要退出当前页面吗？") {
                    needBackConfirm = false
                    if (!agentWeb.handleKeyEvent(keyCode, event))
                        super.onKeyDown(keyCode, event)
                }.show()
            return true
        }
        // AgentWeb returns true when it consumed the key, for example by going back in web
        // history; otherwise normal handling applies, which for back ends in onBackPressed.
        return if (agentWeb.handleKeyEvent(keyCode, event)) true else super.onKeyDown(
            keyCode,
            event
        )
    }

    /**
     * 判断账号是否配置为ticket单点认证账号
     */
    private fun startTicketLogin() {
        // Skips login when the activity is already closing, so no listener is registered on an
        // activity that is going away.
        if (isFinishing) {
            return
        }
        initLoginParms()
        // Only when the manager reports ticket authentication as available are the status listener
        // and login started; otherwise nothing else happens and no login callback is expected.
        if (mSFManager!!.ticketAuthAvailable(this)) {
            try {
                // The listener is attached before login starts so that status changes caused by
                // the login are seen.
                addStatusChangedListener()
                mSFManager!!.startTicketAuthLogin(
                    application, this, mVpnMode
                )
            } catch (e: SFException) {
                // A failed start is only logged; the user gets no toast on this path.
                com.garsadex.bugreport.logger.Log.error("MAINACTRIVITY", "startTicketAuthLogin failed", e)
            }
        }
    }

    @Throws(SFException::class)
    private fun addStatusChangedListener() {
        mSFManager!!.addStatusChangedListener { vpnStatus, reason ->
            val statusTxt: String
            // The when covers all three VPN statuses, each mapped to a short toast text.
            statusTxt = when (vpnStatus) {
                IConstants.VPNStatus.VPNONLINE -> "vpn在线"
                IConstants.VPNStatus.VPNOFFLINE -> "vpn离线"
                IConstants.VPNStatus.VPNRECONNECTED -> "vpn重连中"
            }
            Toast.makeText(
                this@MainActivity, statusTxt, Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun initLoginParms() {
        // Registering this activity as the result listener can throw SFException, which is logged
        // and ignored, so the timeout is still set afterwards.
        mSFManager = GarsadexAuthManager.getInstance()
        try {
            mSFManager!!.setLoginResultListener(this)
        } catch (e: SFException) {
            com.garsadex.bugreport.logger.Log.info("MAINACTRIVITY", "SFException:%s", e)
        }
        //设置连接超时时间（请求vpn配置重试时长，单位秒）
        mSFManager!!.setAuthConnectTimeOut(18)
    }

    /**
     * Built with the application context on first use, which is startLocationService during
     * initView.
     */
    private val locationClient: AMapLocationClient by lazy {
        AMapLocationClient(applicationContext)
    }

    private fun startLocationService() {

        locationClient.setLocationOption(AMapLocationClientOption().apply {
            // 15000 ms, so a new fix arrives about every 15 seconds.
            interval = 15000
        })
        locationClient.setLocationListener {
            // Only fixes with errorCode 0 replace currentLocation; failed or null fixes keep the
            // last good value.
            if (it != null && it.errorCode == 0) {
                currentLocation = Location(
                    it.province,
                    it.city,
                    it.district,
                    it.aoiName,
                    it.poiName,
                    it.street,
                    it.latitude,
                    it.longitude
                )
                LogUtils.json(currentLocation)
            }
        }
        // Runs location as a foreground service using notification id 2001 and the notification
        // from buildNotification, then starts the updates.
        locationClient.enableBackgroundLocation(2001, buildNotification())
        locationClient.startLocation()
    }

    /**
     * From Android O a channel is needed before posting; its id is the package name, and creating
     * a channel that already exists has no effect on later calls.
     */
    private fun buildNotification(): Notification {
        val builder: Notification.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
            val channelId = packageName
            val notificationChannel = NotificationChannel(channelId, "BackgroundLocation", NotificationManager.IMPORTANCE_DEFAULT)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.BLUE
            notificationChannel.setShowBadge(true)
            notificationManager.createNotificationChannel(notificationChannel)
            builder = Notification.Builder(applicationContext, channelId)
        } else {
            builder = Notification.Builder(applicationContext)
        }
        builder.setSmallIcon(R.mipmap.ic_launcher_backgrounda)
            .setContentTitle(AppUtils.getAppName())
            .setContentText("正在后台运行")
            .setContentIntent(PendingIntent.getActivity(this, 0,
                Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT))
            .setWhen(System.currentTimeMillis())
        return builder.build()
    }

    private val webChromeClient: WebChromeClient = object : WebChromeClient() {
        // Chooses the picker from the first accepted MIME type only; returning true tells the
        // WebView that the given callback will be answered later by the chosen picker.
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams,
        ): Boolean {

            val acceptTypes = fileChooserParams.acceptTypes
            if (acceptTypes[0] == "image/*") {
                // 点击回调与关闭回调共用同一个标志
                val needCallbackOnDismiss = Ref.BooleanRef()
                // Starts true so that, unless the click path clears it, closing the popup still
                // reports to the WebView through the dismiss callback.
                needCallbackOnDismiss.element = true
                photoSelectPopup.setOnClickCallback(
                    OnShowFileChooserImageCallback(
                        needCallbackOnDismiss,
                        this@MainActivity,
                        filePathCallback
                    )
                )
                showCustomPopup(
                    photoSelectPopup,
                    OnShowFileChooserPopupCallback(
                        needCallbackOnDismiss,
                        filePathCallback
                    )
                )
                return true
            } else if (acceptTypes[0] == "file/*") {
                // Kept for onActivityResult, which answers it once the system picker returns.
                this@MainActivity.filePathCallback = filePathCallback
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                // Any MIME type, limited to openable content, so the returned URI can be read as a
                // stream.
                intent.type = "*/*"
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                startActivityForResult(intent, REQUEST_CODE_SELECT_FILE)
                return true
            } else if (acceptTypes[0] == "video/*") {
                // Opens the camera in video mode through PictureSelector; the recorded result goes
                // to the video result callback together with the WebView callback.
                Log.e("选择视频地址", acceptTypes[0])
                (PictureSelector.create(this@MainActivity).openCamera(PictureMimeType.ofVideo())
                    .loadImageEngine(GlideEngine.createGlideEngine()))
                    .forResult(
                        OnShowFileChooserVideoResultCallback(
                            this@MainActivity,
                            filePathCallback
                        )
                    )
                return true
            } else if (acceptTypes[0] == "audio/*") {
                // Same flow as video, but recording audio and using the audio result callback.
                Log.e("选择音频地址", acceptTypes[0])
                (PictureSelector.create(this@MainActivity).openCamera(PictureMimeType.ofAudio())
                    .loadImageEngine(GlideEngine.createGlideEngine()))
                    .forResult(
                        OnShowFileChooserAudioResultCallback(
                            this@MainActivity,
                            filePathCallback
                        )
                    )
                return true
            }
            // Any other first accept type falls back to AgentWeb's default chooser handling.
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        }
    }

    private val webViewClient: MainWebViewClient = MainWebViewClient()

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded to the auth manager first, when one exists, before this
        // activity checks its own request codes.
        mSFManager?.onActivityResult(requestCode, resultCode)

        if (requestCode == REQUEST_CODE_SELECT_FILE) {
            // OK with data yields a one-element URI array; cancel yields null, which still answers
            // the WebView so a later chooser can open again.
            filePathCallback?.onReceiveValue(
                if (resultCode == RESULT_OK) arrayOf(
                    data!!.data!!
                ) else null
            )
            filePathCallback = null
        }

        // Built for every result but only sent to the page in the QR branch.
        val response = H5Response<Any>()
        if (requestCode == REQUEST_CODE_QR_CODE) {
            // Without extras the method returns and the page is never told about the scan.
            val bundle = data?.extras ?: return
            // result_type 1 puts the scanned text in data; 2 sets code 201 "qrCode parse fail";
            // any other value sets code 202 "unknown error".
            if (bundle.getInt("result_type") == 1) {
                val result = bundle.getString("result_string")
                response.data = result
            } else if (bundle.getInt("result_type") == 2) {
                response.code = 201
                response.msg = "qrCode parse fail"
            } else {
                response.code = 202
                response.msg = "unknown error"
            }
            // Calls the page's global onScanQrCodeResult function with the response serialized as
            // JSON.
            agentWeb.jsAccessEntrace.quickCallJs("onScanQrCodeResult", response.toJson())
        }
    }

    companion object {
        /**
         * Request codes matched in onActivityResult for the scanner and the file picker.
         */
        const val REQUEST_CODE_QR_CODE = 1001
        const val REQUEST_CODE_SELECT_FILE = 1002
    }

    /**
     * Only shows a toast; the drawable passed in is not displayed.
     */
    override fun onShowRandCode(drawable: Drawable?) {
        Toast.makeText(this, "onShowRandCode", Toast.LENGTH_SHORT).show();
    }

    //登录成功
    override fun onLoginSuccess() {
        Toast.makeText(this, "vpn登录成功", Toast.LENGTH_SHORT).show();
    }

    //失败的原因和信息
    override fun onLoginFailed(errorCode: ErrorCode?, errorStr: String?) {
        Toast.makeText(this, "vpn登录失败", Toast.LENGTH_SHORT).show();
    }

    //登录中的进度返回
    override fun onLoginProcess(nextAuthType: Int, message: BaseMessage?) {
        Toast.makeText(this, "onLoginProcess", Toast.LENGTH_SHORT).show();
    }

    inner class MainAndroidInterface {
        @JavascriptInterface
        fun scanQrCode() {
            val intent = Intent(this@MainActivity, CaptureActivity::class.java)
            startActivityForResult(intent, REQUEST_CODE_QR_CODE)
        }

        @JavascriptInterface
        fun requestLocation(): String {
            LogUtils.json(H5Response<Any>().apply {
                when {
                    !PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION) -> {
                        code = 201
                        msg = "no permission or requesting permission"
                    }
                    !locationClient.isStarted -> {
                        code = 202
                        msg = "location service start fail"
                    }
                    else -> {
                        data = currentLocation
                    }
                }
            }.toJson())
            return H5Response<Any>().apply {
                when {
                    !PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION) -> {
                        code = 201
                        msg = "no permission or requesting permission"
                    }
                    !locationClient.isStarted -> {
                        code = 202
                        msg = "location service start fail"
                    }
                    else -> {
                        data = currentLocation
                    }
                }
            }.toJson()
        }

        @JavascriptInterface
        fun requestLocationAngle(): Float {
            // Gives the sensor helper's angle, or 0f when the helper is null.
            return sensorHelper?.angle ?: 0f
        }

        @JavascriptInterface
        fun recordVideo() {
            // Target file in the public DCIM folder named by the current millisecond time, for
            // example 1700000000000.mp4.
            val fileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath
            val file = File(fileDir, "${System.currentTimeMillis()}" + ".mp4")
            val videoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            // Quality 1 asks the camera for high quality, and the duration limit is 10 seconds.
            videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            videoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority string must match the FileProvider declared for the app, otherwise
                // getUriForFile throws.
                videoUri = FileProvider.getUriForFile(this@MainActivity, "com.obvarix.hongshanwater.fileprovider", file)
            }
            videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri)
            System.out.println(videoUri)
            startActivityForResult(videoIntent, VIDEO_REQUEST)
        }

        /**
         * 获取登录的用户信息
         */
        @JavascriptInterface
        fun getLoginInfo(): String {
            Log.e("获取到的用户信息", CacheDiskStaticUtils.getString("loginData", ""));
            // Returns the JSON text cached under "loginData", or an empty string when nothing is
            // stored.
            return CacheDiskStaticUtils.getString("loginData", "")
        }

        /**
         * 存储数据
         * key: 需要保存到本地存储的数据名称
         * value: 需要存本地存储的数据
         */
        @JavascriptInterface
        fun putData(key: String, value: String): Boolean {
            // Always reports true; the result of the cache write is not checked.
            CacheDiskStaticUtils.put(key, value)
            return true
        }

        fun buildJsonBody(data: Serializable?): RequestBody {
            val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
            Log.d("jsonshujuX", gson.toJson(data))
            return RequestBody.create(MediaType.parse("application/json;charset=utf-8"), gson.toJson(data))
        }

        /**
         * 获取数据
         * key: 需要获取的本地存储数据名称
         */
        @JavascriptInterface
        fun getData(key: String): String? {
            // Returns an empty string, not null, for a missing key.
            return CacheDiskStaticUtils.getString(key, "")
        }

        /*
         * 删除本地存储中的指定数据
         * key为空时删除全部的本地存储数据
         */
        @JavascriptInterface
        fun removeData(key: String?): Boolean {
            // A null or empty key clears the whole disk cache; otherwise only that key is removed,
            // and the library's result is returned.
            return if (key == null || key.isEmpty())
                CacheDiskStaticUtils.clear()
            else
                CacheDiskStaticUtils.remove(
                    key
                )
        }

        //融云视频单聊
        @JavascriptInterface
        fun setrongvideo(caller: String, callee: String) {
            // caller is only logged; only callee is used to place the call.
            Log.d("setrongvideo", "${caller}融云视频电话呼叫方")
            Log.d("setrongvideo", "${callee}融云视频电话被叫方")
            var rongyunstate = RongIMClient.getInstance().currentConnectionStatus
            // With a status value of 0 the call starts at once; any other value first reconnects
            // with the stored token.
            if (rongyunstate.value == 0) {
                RongCallKit.startSingleCall(
                    this@MainActivity,
                    callee,
                    RongCallKit.CallMediaType.CALL_MEDIA_TYPE_VIDEO
                )
            } else {
                RongIMClient.connect(
                    rongyuntoken,
                    object : RongIMClient.ConnectCallback() {
                        override fun onSuccess(userId: String?) {
                            //登录成功调用的方法
                            Log.d("setrongvideo", "${callee}融云被叫方登陆成功")
                            var rongyunstate = RongIMClient.getInstance().currentConnectionStatus
                            // Rechecks the status after reconnecting; any value other than 0 only
                            // logs and no call is placed.
                            if (rongyunstate.value == 0) {
                                RongCallKit.startSingleCall(
                                    this@MainActivity,
                                    callee,
                                    RongCallKit.CallMediaType.CALL_MEDIA_TYPE_VIDEO
                                )
                            } else {
                                Log.d("setrongvideo", "${callee}融云被叫方登陆成功并拨打电话")

                            }
                        }

                        override fun onError(errorCode: RongIMClient.ErrorCode?) {
                            Log.d("setrongvideo", "融云登陆失败，请重试")

                        }

                        override fun onTokenIncorrect() {
                            Log.d("setrongvideo", "融云登陆失败，请重试")
                        }

                    }
                )
            }

        }

        //融云语音
        @JavascriptInterface
        fun setrongphone(caller: String, callee: String) {
            Log.d("setrongphone", "${caller}融云语音电话呼叫方")
            Log.d("setrongphone", "${callee}融云语音电话被叫方")
            var rongyunstate = RongIM.getInstance().currentConnectionStatus;
            if (rongyunstate.value == 0) {
                // The audio permission is checked only on this path; if missing it is requested,
                // and the call starts only once it is granted.
                if (PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO)) {
                    RongCallKit.startSingleCall(
                        this@MainActivity,
                        callee,
                        RongCallKit.CallMediaType.CALL_MEDIA_TYPE_AUDIO
                    )
                } else {
                    PermissionUtils.permission(
                        Manifest.permission.RECORD_AUDIO
                    )
                        .callback(object : PermissionUtils.SimpleCallback {
                            override fun onGranted() {
                                RongCallKit.startSingleCall(
                                    this@MainActivity,
                                    callee,
                                    RongCallKit.CallMediaType.CALL_MEDIA_TYPE_AUDIO
                                )
                            }

                            override fun onDenied() {
                                ToastUtils.showShort("获取录音权限失败")
                            }
                        })
                        .request()
                }
            } else {
                // After a reconnect the audio call is started without the permission check used
                // above.
                RongIMClient.connect(
                    rongyuntoken,
                    object : RongIMClient.ConnectCallback() {
                        override fun onSuccess(userId: String?) {
                            //登录成功调用的方法
                            Log.d("setrongphone", "${callee}融云被叫方登陆成功")
                            var rongyunstate =
                                RongIM.getInstance().currentConnectionStatus;
                            if (rongyunstate.value == 0) {
                                RongCallKit.startSingleCall(
                                    this@MainActivity,
                                    callee,
                                    RongCallKit.CallMediaType.CALL_MEDIA_TYPE_AUDIO
                                );
                            } else {
                                Log.d("setrongphone", "${callee}融云被叫方登陆成功并拨打电话")

                            }
                        }

                        override fun onError(errorCode: RongIMClient.ErrorCode?) {
                            Log.d("setrongphone", "融云登陆失败，请重试")

                        }

                        override fun onTokenIncorrect() {
                            Log.d("setrongphone", "融云登陆失败，请重试")
                        }

                    }
                )
            }

        }

        //融云登录
        @JavascriptInterface
        fun loginrong(user: String, token: String) {
            Log.e("loginrong", "user$user")
            Log.e("token", "token")
            // The token is stored before connecting, so the single-call methods can reuse it even
            // when this connect fails.
            rongyuntoken = token
            RongIMClient.connect(
                token,
                object : RongIMClient.ConnectCallback() {
                    override fun onSuccess(userId: String?) {
                        //登录成功调用的方法
                        Log.e("loginrong", "${user}融云登陆成功、返回的用户$userId")
                    }

                    override fun onError(errorCode: RongIMClient.ErrorCode?) {

                        Log.e("loginrong", "融云登陆失败，请重试")

                    }

                    override fun onTokenIncorrect() {
                        Log.e("loginrong", "融云登陆失败，请重试")

                    }

                }
            )
        }

        //融云退出登陆
        @JavascriptInterface
        fun loginoutrong() {
            // Logs out of RongIM; the stored token is kept for later reconnects.
            RongIM.getInstance().logout();

        }

        //开启融云群视频
        @JavascriptInterface
        fun grouprong(groupid: String, userIdsJson: String) {
            Log.e("setrongvideo", groupid + "获取到的groupid")
            Log.e("setrongvideo", userIdsJson + "获取到的全部用户")
            val mediaType = RongCallKit.CallMediaType.CALL_MEDIA_TYPE_VIDEO
            val gson = GsonBuilder().create()
            // userIdsJson must be a JSON array of strings, for example ["u1","u2"] becomes [u1,
            // u2]; the TypeToken keeps the element type for Gson.
            val userIdList = gson.fromJson<ArrayList<String>>(
                userIdsJson,
                object : TypeToken<ArrayList<String>>() {
                }.type
            )
            Log.e("BBBB", userIdList.toString())
            // Starts a group video call in the given group, inviting the parsed user ids.
            RongCallKit.startMultiCall(
                this@MainActivity,
                Conversation.ConversationType.GROUP,
                groupid,
                mediaType,
                userIdList
            )
        }

        //开启融云群语音
        @JavascriptInterface
        fun grouprongaudio(groupid: String, userIdsJson: String) {
            Log.e("setrongvideo", groupid + "获取到的groupid")
            Log.e("setrongvideo", userIdsJson + "获取到的全部用户")
            val mediaType = RongCallKit.CallMediaType.CALL_MEDIA_TYPE_AUDIO
            val gson = GsonBuilder().create()
            val userIdList = gson.fromJson<ArrayList<String>>(
                userIdsJson,
                object : TypeToken<ArrayList<String>>() {
                }.type
            )
            Log.e("BBBB", userIdList.toString())
            // Same as grouprong, but the group call is audio.
            RongCallKit.startMultiCall(
                this@MainActivity,
                Conversation.ConversationType.GROUP,
                groupid,
                mediaType,
                userIdList
            )
        }

        //地图导航
        @SuppressLint("NewApi")
        @JavascriptInterface
        fun mapnavigation(
            startName: String,
            startLat: String,
            startLng: String,
            endName: String,
            endLat: String,
            endLng: String
        ) {
            // Privacy display and consent are reported to AMap before any navigation object is
            // created.
            MapsInitializer.updatePrivacyShow(this@MainActivity, true, true)
            MapsInitializer.updatePrivacyAgree(this@MainActivity, true)
            Log.d("收到的数据", "$startLat/$startLng/$endName/$endLat")

            // 创建起点和终点对象
            val start = Poi(startName, LatLng(startLat.toDouble(), startLng.toDouble()), "")
            // Coordinates come as strings, for example "30.5" becomes 30.5; text that is not a
            // number throws NumberFormatException, and the POI id is left empty.
            val end = Poi(endName, LatLng(endLat.toDouble(), endLng.toDouble()), "")
            // 自定义导航页面的参数
            val params =
                AmapNaviParams(start, null, end, AmapNaviType.DRIVER, AmapPageType.ROUTE)
            // 启动导航页面
            AmapNaviPage.getInstance().showRouteActivity(
                applicationContext,
                params,
                null
            )
        }

    }

}
