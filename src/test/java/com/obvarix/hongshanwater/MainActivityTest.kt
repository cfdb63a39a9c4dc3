/*
 * Tests MainActivity, the WebView host of the app, under Robolectric: the loaded page and its
 * settings, the JavaScript object registered as "android", runtime permissions, foreground
 * location and compass heading, the back key, the page's file chooser, QR scanning, key-value
 * storage, calls and map navigation. The helpers act the part of the system: start grants
 * permissions and runs the lifecycle, started pulls launched intents, and denyRequest, pick and
 * scan build the launched screens and feed their results back to the activity. Several tests read
 * bridge replies as JSON whose code is 200 on success and 201 otherwise.
 */
package com.obvarix.hongshanwater

import android.Manifest.permission.*
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import com.amap.api.navi.AmapRouteActivity
import com.blankj.utilcode.util.PermissionUtils
import com.github.dalsavia.fastjetpack.ui.popup.PhotoSelectPopup
import com.luck.picture.lib.PictureSelectorProxyActivity
import com.uuzuche.lib_zxing.activity.CaptureActivity
import io.rong.callkit.CallActivity
import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Granted by start by default; tests pass a smaller list to leave one permission denied.
     */
    private val all = listOf(ACCESS_FINE_LOCATION, READ_PHONE_STATE, INTERNET, ACCESS_WIFI_STATE,
        ACCESS_NETWORK_STATE, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, RECORD_AUDIO, CAMERA)

    /**
     * Grants before building so that checks made during creation see them, then idles the looper
     * to run work posted during setup.
     */
    private fun start(granted: List<String> = all): MainActivity {
        shadowOf(app).grantPermissions(*granted.toTypedArray())
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { looper.idle() }
    }

    /**
     * The WebView is the first child of the first child of the web container; any other nesting
     * makes the casts throw.
     */
    private fun web(main: Activity) =
        (main.findViewById<ViewGroup>(R.id.web).getChildAt(0) as ViewGroup).getChildAt(0) as WebView

    private fun js(main: Activity) = shadowOf(web(main)).getJavascriptInterface("android") as MainActivity.MainAndroidInterface

    /**
     * Pulls started activity intents in order, discarding non-matching ones, until one targets
     * type; if the queue runs out, first throws NoSuchElementException.
     */
    private fun started(type: Class<*>): Intent =
        generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == type.name }

    /** Answers the pending permission request with the permissions left as they are (denied). */
    private fun denyRequest() {
        // The permission helper screen is built from its start intent, and every permission it
        // asked for is answered with -1, the denied result.
        val helper = Robolectric.buildActivity(PermissionUtils.PermissionActivity::class.java,
            started(PermissionUtils.PermissionActivity::class.java)).setup().get()
        val asked = shadowOf(helper).lastRequestedPermission
        helper.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { -1 })
    }

    private fun back(main: Activity) {
        // A full press, key down then key up.
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    private fun choose(main: Activity, type: String): MutableList<List<Uri>?> {
        val answers = mutableListOf<List<Uri>?>()
        // Minimal chooser params: open mode with one accept type, which picks the branch under
        // test; the callback records each answer as a list or null.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(type)
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent(): Intent? = null
        }
        val web = web(main)
        // true means the activity has taken over answering the chooser.
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { answers.add(it?.toList()) }, params))
        return answers
    }

    /** Answers the picker screen's capture/pick request; returns that request. */
    private fun pick(resultCode: Int, uri: Uri?): Intent {
        // The picker's proxy screen is built from its start intent; its own pending request is
        // answered with resultCode and the uri as data, or no intent for a null uri.
        val proxy = Robolectric.buildActivity(PictureSelectorProxyActivity::class.java,
            started(PictureSelectorProxyActivity::class.java)).setup().get()
        val request = shadowOf(proxy).nextStartedActivityForResult.intent
        shadowOf(proxy).receiveResult(request, resultCode, uri?.let { Intent().setData(it) })
        return request
    }

    /**
     * Looks only among the decor view's direct children and returns null when no popup is
     * attached.
     */
    private fun popup(main: Activity): PhotoSelectPopup? = (main.window.decorView as ViewGroup).let { d ->
        (0 until d.childCount).map { d.getChildAt(it) }.filterIsInstance<PhotoSelectPopup>().firstOrNull()
    }

    private fun scan(main: MainActivity, text: String?): JSONObject {
        js(main).scanQrCode()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(MainActivity.REQUEST_CODE_QR_CODE, request.requestCode)
        // The capture screen gets the request plus EXTRA_TEXT, and whatever result and intent it
        // set are passed back to the activity.
        val capture = Robolectric.buildActivity(CaptureActivity::class.java,
            Intent(request.intent).putExtra(Intent.EXTRA_TEXT, text)).setup().get()
        shadowOf(main).receiveResult(request.intent, shadowOf(capture).resultCode, shadowOf(capture).resultIntent)
        val call = shadowOf(web(main)).lastEvaluatedJavascript
        assertTrue(call, call.startsWith("onScanQrCodeResult(") && call.endsWith(")"))
        // 19 is the length of "onScanQrCodeResult(", so the substring is the argument, a
        // JavaScript string literal; wrapping it in brackets lets JSONArray unquote it, and the
        // string inside is itself the JSON reply.
        return JSONObject(JSONArray("[" + call.substring(19, call.length - 1) + "]").getString(0))
    }

    @Test
    fun startLoadsThePageWithTheBridgeAndToastsADeniedPermission() {
        // Camera is left out of the grants, so the request is answered denied and the activity
        // shows its denied-permission toast.
        val main = start(all - CAMERA)
        denyRequest()
        assertTrue(ShadowToast.showedToast("您拒绝了程序运行的必要权限，程序可能无法正常工作"))
        val web = web(main)
        assertEquals(Constant.webUrl, shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).getJavascriptInterface("android") is MainActivity.MainAndroidInterface)
        with(web.settings) {
            // Zoom is on without on-screen controls, and the page is loaded without cache.
            assertTrue(builtInZoomControls && supportZoom() && !displayZoomControls)
            assertEquals(WebSettings.LOAD_NO_CACHE, cacheMode)
        }
        // The status bar view is found by tag and painted with the app color.
        val bar = main.window.decorView.findViewWithTag<View>("TAG_STATUS_BAR")
        assertEquals(main.getColor(R.color.app_color_liuyy), (bar.background as ColorDrawable).color)
    }

    @Test
    fun locationRunsEvery15sInTheForegroundAndRequestLocationAnswersTheFix() {
        val main = start()
        val lm = app.getSystemService(LocationManager::class.java)
        // Exactly one GPS request, with a 15000 ms interval, is made at start, along with a
        // notification under id 2001.
        assertEquals(15000L, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2001)
        assertEquals("正在后台运行", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // The fix is delivered through the looper, so requestLocation is polled for up to 100 × 50
        // ms until its reply has data.
        shadowOf(lm).simulateLocation(Location("gps").apply { latitude = 30.5; longitude = 114.3; time = System.currentTimeMillis() })
        var reply = JSONObject()
        for (i in 0 until 100) {
            looper.idle()
            reply = JSONObject(js(main).requestLocation())
            if (reply.has("data")) break
            Thread.sleep(50)
        }
        assertEquals(200, reply.getInt("code"))
        assertEquals(30.5, reply.getJSONObject("data").getDouble("lat"), 1e-9)
        assertEquals(114.3, reply.getJSONObject("data").getDouble("lng"), 1e-9)

        // Once fine location is denied, the reply is 201 with no data, even after a fix was
        // received.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        reply = JSONObject(js(main).requestLocation())
        assertEquals(201, reply.getInt("code"))
        assertFalse(reply.has("data"))
    }

    @Test
    fun backKeyGoesBackInThePageThenExitsOnTheSecondPress() {
        val main = start()
        val web = web(main)
        // Two history entries allow one step back: the first press goes back in the page without a
        // toast, the second finds no history and toasts, and the third finishes the activity and
        // kills the process.
        shadowOf(web).pushEntryToHistory(Constant.webUrl)
        shadowOf(web).pushEntryToHistory("http://127.0.0.1/page2")
        back(main)
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(ShadowToast.showedToast("再按一次返回键退出"))
        back(main)
        assertTrue(ShadowToast.showedToast("再按一次返回键退出"))
        assertFalse(main.isFinishing)
        back(main)
        assertTrue(main.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun imageChooserAnswersThePickedPhotoOnceOrNullWhenThePopupIsClosed() {
        val main = start()
        val photo = choose(main, "image/*")
        // The camera click closes the popup before the capture starts; the uri picked is answered
        // once as a one-element list.
        popup(main)!!.findViewById<View>(R.id.camera).performClick()
        assertNull(popup(main))
        val uri = Uri.parse("content://media/external/images/media/7")
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick(Activity.RESULT_OK, uri).action)
        assertEquals(listOf(listOf(uri)), photo)

        val closed = choose(main, "image/*")
        assertNotNull(popup(main))
        // Idled before the back press; closing the popup answers the chooser with null, leaves the
        // first callback untouched and does not finish the activity.
        looper.idle()
        back(main)
        assertNull(popup(main))
        assertEquals(listOf(null), closed)
        assertEquals(1, photo.size)
        assertFalse(main.isFinishing)
    }

    @Test
    fun fileAndCaptureChoosersAnswerThePickedUri() {
        val main = start()
        val file = choose(main, "file/*")
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals(MainActivity.REQUEST_CODE_SELECT_FILE, request.requestCode)
        val doc = Uri.parse("content://com.android.providers.downloads.documents/document/12")
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(doc))
        // A scan in between and a second result under the same request leave the file callback
        // with its single answer.
        scan(main, "HS-0001")
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(doc))
        assertEquals(listOf(listOf(doc)), file)

        val video = choose(main, "video/*")
        val clip = Uri.parse("content://media/external/video/media/3")
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, pick(Activity.RESULT_OK, clip).action)
        assertEquals(listOf(listOf(clip)), video)

        val audio = choose(main, "audio/*")
        // A cancelled recording with no data answers null.
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, pick(Activity.RESULT_CANCELED, null).action)
        assertEquals(listOf(null), audio)
    }

    @Test
    fun scanQrCodeAnswersThePageWith200AndTheTextOr201() {
        val main = start()
        val ok = scan(main, "HS-METER-0042")
        assertEquals(200, ok.getInt("code"))
        assertEquals("HS-METER-0042", ok.getString("data"))
        val failed = scan(main, null)
        assertEquals(201, failed.getInt("code"))
        assertFalse(failed.has("data"))
    }

    @Test
    fun requestLocationAngleGivesTheCompassHeading() {
        // Added before start so the activity finds an orientation sensor when it registers.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION)
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(sensor)
        val main = start()
        shadowOf(main.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(200f, 0f, 0f)).setTimestamp(1).build())
        // An azimuth of 200° comes back as -160°, that is 200 − 360.
        assertEquals(-160f, js(main).requestLocationAngle(), 1e-3f)
    }

    @Test
    fun destroyReleasesTheHeadingAndLocationUpdates() {
        val sensors = app.getSystemService(SensorManager::class.java)
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))
        shadowOf(app).grantPermissions(*all.toTypedArray())
        // The controller is kept so destroy can be called on it.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val lm = app.getSystemService(LocationManager::class.java)
        // Before destroy there is one sensor listener and one GPS request; destroy removes both.
        assertEquals(1, shadowOf(sensors).listeners.size)
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).size)
        main.destroy()
        assertTrue(shadowOf(sensors).listeners.isEmpty())
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun recordVideoStartsTheCaptureIntoDcimThroughTheFileProvider() {
        // Points the public directories at external storage so DCIM exists under it.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        val main = start()
        js(main).recordVideo()
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, intent.action)
        // The output Uri uses the app's FileProvider authority and names a digits-only .mp4 file
        // in DCIM.
        val out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.obvarix.hongshanwater.fileprovider", out.authority)
        assertTrue(out.path, out.path!!.matches(Regex("/external/DCIM/\\d+\\.mp4")))
    }

    @Test
    fun storedDataIsReadRemovedAndClearedAndLoginInfoIsTheStoredLoginData() {
        val js = js(start())
        val login = """{"userNo":"hs01","phone":"13800000000"}"""
        // getLoginInfo returns whatever is stored under loginData.
        assertTrue(js.putData("loginData", login))
        assertEquals(login, js.getLoginInfo())
        js.putData("meter", "M-17")
        assertEquals("M-17", js.getData("meter"))
        assertTrue(js.removeData("meter"))
        // A removed or missing key reads as an empty string.
        assertEquals("", js.getData("meter"))
        assertEquals(login, js.getLoginInfo())
        js.putData("meter", "M-18")
        // An empty key clears all stored data, loginData included, after which getLoginInfo is
        // empty as well.
        assertTrue(js.removeData(""))
        assertEquals("", js.getData("meter"))
        assertEquals("", js.getLoginInfo())
    }

    @Test
    fun rongCloudCallsReconnectWithTheStoredTokenAndAskForTheMicrophone() {
        val main = start()
        val js = js(main)
        js.loginrong("hs01", "token-hs01")
        looper.idle()
        assertEquals(ConnectionStatus.CONNECTED, RongIM.getInstance().currentConnectionStatus)
        js.loginoutrong()
        assertEquals(ConnectionStatus.DISCONNECTED, RongIM.getInstance().currentConnectionStatus)

        // After the logout, setrongvideo connects again before opening a private video call to the
        // second id.
        js.setrongvideo("hs01", "hs02")
        looper.idle()
        assertEquals(ConnectionStatus.CONNECTED, RongIM.getInstance().currentConnectionStatus)
        val video = started(CallActivity::class.java)
        assertEquals(listOf("hs02", "PRIVATE", "CALL_MEDIA_TYPE_VIDEO"),
            listOf("targetId", "conversationType", "mediaType").map { video.getStringExtra(it) })

        js.setrongphone("hs01", "hs03")
        val audio = started(CallActivity::class.java)
        assertEquals(listOf("hs03", "CALL_MEDIA_TYPE_AUDIO"), listOf("targetId", "mediaType").map { audio.getStringExtra(it) })
        // With RECORD_AUDIO denied, the call first asks for it; a denied answer toasts and starts
        // no CallActivity, which the check below confirms by draining every queued start.
        shadowOf(app).denyPermissions(RECORD_AUDIO)
        js.setrongphone("hs01", "hs03")
        denyRequest()
        assertTrue(ShadowToast.showedToast("获取录音权限失败"))
        assertFalse(generateSequence { shadowOf(app).nextStartedActivity }.any { it.component?.className == CallActivity::class.java.name })

        // The invited ids arrive as a JSON array string and become the invitedUsers extra.
        js.grouprong("group-7", """["hs02","hs03"]""")
        val group = started(CallActivity::class.java)
        assertEquals(listOf("group-7", "GROUP", "CALL_MEDIA_TYPE_VIDEO"),
            listOf("targetId", "conversationType", "mediaType").map { group.getStringExtra(it) })
        assertEquals(listOf("hs02", "hs03"), group.getStringArrayListExtra("invitedUsers"))
        js.loginoutrong()
        assertEquals(ConnectionStatus.DISCONNECTED, RongIM.getInstance().currentConnectionStatus)
    }

    @Test
    fun mapNavigationOpensTheRouteScreenFromStartToEnd() {
        // Coordinates arrive as strings and are passed on as double extras; the route screen is
        // started as a new task.
        js(start()).mapnavigation("Pump station", "30.51", "114.31", "Office", "30.62", "114.42")
        val route = started(AmapRouteActivity::class.java)
        assertTrue(route.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(listOf("Pump station", "Office"), listOf(route.getStringExtra("startName"), route.getStringExtra("endName")))
        assertEquals(listOf(30.51, 114.31, 30.62, 114.42),
            listOf("startLat", "startLng", "endLat", "endLng").map { route.getDoubleExtra(it, 0.0) })
    }
}
