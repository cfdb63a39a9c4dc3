/*
 * Manages the lifecycle of an Android VPN session after login. It loads the twfid and the
 * configuration and resource XML into shared settings, checks the manifest and the VPN permission,
 * starts the VPN service, and later runs logout on a background task. register must be called
 * first, because it sets the context, the Handler that every send*Message method posts to, and the
 * VpnServiceManager that startVpnService and respondShutdown use. Status changes come back from
 * that manager through onVpnStatusChanged and are turned into Handler messages with fixed codes. A
 * bound time query service runs during the session and is stopped and unbound during logout.
 */
package com.garsadex.ssl.l3vpn.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.GarsadexAuthManager;
import com.garsadex.ssl.common.AsyncTask.AsyncResult;
import com.garsadex.ssl.common.AsyncTask.AsyncTaskCallback;
import com.garsadex.ssl.common.AsyncTask.AsyncTaskState;
import com.garsadex.ssl.common.AsyncTask.AsyncTaskType;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.service.setting.GlobalSettingUtils;
import com.garsadex.ssl.service.setting.ResourceManager;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;
import com.garsadex.ssl.service.timeqry.TimeQryService;
import com.garsadex.ssl.service.utils.network.HttpConnect;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Process-wide singleton that is both the VPN manager's status listener and the callback for its
 * own logout task, so task progress updates mLogoutTaskState.
 */
public class L3vpnController extends AsyncTaskCallback implements IVpnStatusChangedListener {
    private final static String TAG = "L3vpnController";
    
    /**
     * Created on the first getInstance call and cleared by quit; the next getInstance then builds
     * a fresh controller with no context until register runs again.
     */
    private static L3vpnController instance = null;
    private VpnServiceManager mL3vpnManager;
    
    /**
     * Held weakly so the controller does not keep the activity alive; it is read only when the VPN
     * permission has to be requested.
     */
    private WeakReference<Activity> mActivity = null;
    /**
     * Static, so it survives quit and is shared by all instances; every send*Message method posts
     * here, and calling one before register throws a NullPointerException.
     */
    private static Handler mHandler = null;
    
    /**
     * Application context set by register; methods that need it log an error and return early
     * while it is still null.
     */
    private Context mContext = null;
    /**
     * Set when the binder connects and cleared when it disconnects; the time query methods only
     * log an error while it is null.
     */
    private TimeQryService mTimeQueryservice = null;
    /**
     * Non-null once a bind has been attempted, which makes bindTimeQueryService restart the thread
     * instead of binding again; unbindTimeQueryService resets it.
     */
    private ServiceConnection mTimeQryServiceConnection = null;
    /**
     * Records the phase and logout type of the current logout task, updated from svpnLogout and
     * the task callbacks.
     */
    private LogoutTaskState mLogoutTaskState = new LogoutTaskState();
    private L3vpnController() {
        
    }

    /**
     * Lazily creates the single instance on the first call.
     */
    public static L3vpnController getInstance() {
        if (instance == null) {
            instance = new L3vpnController();
        }
        return instance;
    }
    
    /**
     * Stores the application context rather than the activity itself, so the long-lived singleton
     * does not hold the activity beyond the weak reference.
     */
    public void register(Activity activity, Handler handler) {
        mActivity = new WeakReference<Activity>(activity);
        mHandler = handler;
        
        mContext = activity.getApplicationContext();
        
        mL3vpnManager = VpnServiceManager.getInstance();
        mL3vpnManager.registerListener(this);
    }
    
    /**
     * Runs the four setup steps in a fixed order and stops at the first failure; steps that
     * already succeeded keep the values they stored.
     */
    public boolean initL3VPNService(){
        
        if(!initVpnConf()){
            return false;
        }
        
        if(!initLoginAuthConf()){
            return false;
        }
        
        if(!initConf()){
            return false;
        }
        
        if(!initResource()){
            return false;
        }
        Log.info(TAG,"initL3VPNService success!");
        return true;
    }

    private boolean initVpnConf(){
        // An empty twfid means there is no authenticated session, so nothing else is configured.
        String twfid = GarsadexAuthForward.getInstance().nGetTwfid();
        if(TextUtils.isEmpty(twfid))
        {
            Log.info(TAG,"init l3vpn conf failed, twfid is empty");
            return false;
        }
        
        GlobalSettingUtils.updateTwfid(twfid);
        
        // The twfid is set as a cookie under two names for the configured global host, so later
        // HTTP requests to that host carry the session.
        String host = (String) SettingManager.getInstance().getGlobalValue("global_host");
        
        HttpConnect conn = new HttpConnect();
        conn.setCookie(host, "TWFID", twfid);
        conn.setCookie(host, "MOBILETWFID", twfid);
        Log.info(TAG,"init l3vpn twfid success");
        return true;
    }
    
    private boolean initLoginAuthConf(){
        String loginAuthConfXML = GarsadexAuthForward.getInstance().nGetResultProperty("result.loginAuth.key");
        if(TextUtils.isEmpty(loginAuthConfXML))
        {
            Log.info(TAG,"init l3vpn conf failed, login auth conf is empty");
            return false;
        }
        
        // Selector 2 is passed to the shared parser here, while initConf passes 3 for the other
        // XML result.
        if(!SystemConfiguration.getInstance().parse(2, loginAuthConfXML))
        {
            Log.info(TAG,"init l3vpn conf failed, login auth conf parse failed");
            return false;
        }
        Log.info(TAG,"init l3vpn login auth conf success");
        return true;
    }
    
    private boolean initConf(){
        String confXML = GarsadexAuthForward.getInstance().nGetResultProperty("result.conf.key");
        if(TextUtils.isEmpty(confXML))
        {
            Log.info(TAG,"init l3vpn conf failed, conf.csp info is empty");
            return false;
        }
        
        // A parse failure leaves initL3VPNService returning false before any resources are loaded.
        if(!SystemConfiguration.getInstance().parse(3, confXML))
        {
            Log.info(TAG,"init l3vpn conf failed, parse conf.csp info failed");
            return false;
        }
        
        
        Log.info(TAG,"init l3vpn conf.csp info success");
        return true;
    }

    private boolean initResource(){
        // The resource list parsed here is what isNeedVpnService later checks with containL3vpnRc.
        String resourceXML = GarsadexAuthForward.getInstance().nGetResultProperty("result.rclist.key");
        if(TextUtils.isEmpty(resourceXML))
        {
            Log.info(TAG,"init l3vpn conf failed, resource info is empty");
            return false;
        }
        
        ResourceManager resourceManager = ResourceManager.getInstance();

        if(!resourceManager.parseRcXml(resourceXML))
        {
            Log.info(TAG,"init l3vpn conf failed, parse resource info failed");
            return false;
        }
        
        Log.info(TAG,"init l3vpn parse resource info success");
        return true;
    }
    
    /**
     * Synchronized with svpnLogout so a shutdown and a logout on this instance do not interleave;
     * the time query thread is stopped before the manager is flagged as shut down.
     */
    public synchronized void respondShutdown() {
        stopTimeQryThread();
        mL3vpnManager.setShutDownStatus(true);
    }
    
    /**
     * Posts what 2, arg1 3 and arg2 17 to the registered Handler.
     */
    private void sendLogoutMessage() {
        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = 3;
        msg.arg2 = 17;
        Log.info(TAG, "L3vpn send logout message.");
        mHandler.sendMessage(msg);
    }
    
    /**
     * Posts what 8 and arg1 7, and passes the caller's reason code through in arg2.
     */
    public void sendStatusChangedMessage(int reasonCode) {
        Message msg = new Message();
        msg.what = 8;
        msg.arg1 = 7;
        msg.arg2 = reasonCode;
        Log.info(TAG, "L3vpn send status changed message. reasonCode: " + reasonCode);
        mHandler.sendMessage(msg);
    }

    /**
     * Posts what 2 with the given result in arg1; onVpnStatusChanged uses it with 5 when errcode 9
     * arrives.
     */
    private void sendNormalMessage(int result) {
        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = result;
        Log.info(TAG, "L3vpn send normal message. result: " + result);
        mHandler.sendMessage(msg);
    }
    
    /**
     * The error text is only logged; the Handler receives just what 2 and arg1 -6.
     */
    private void sendRebootMessage(String err) {
        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = -6;
        Log.error(TAG, err);
        mHandler.sendMessage(msg);
    }
    
    /**
     * As with the reboot message, the text is only logged; the Handler sees what 2 and arg1 -3.
     */
    private  void sendErrorMessage(String err) {
        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = -3;
        Log.error(TAG, err);
        mHandler.sendMessage(msg);
    }
    
    /**
     * Posts what 2, arg1 2 and arg2 100 whatever value is passed in.
     */
    public void sendTunnelOKMessage(int result) {
        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = 2;
        msg.arg2 = 100;
        
        mHandler.sendMessage(msg);
    }
    
    /**
     * Posts what 6 with no arguments; onVpnStatusChanged sends it for errcode 35 after a shutdown.
     */
    private void sendReloginMessage() {
        Message msg = new Message();
        msg.what = 6;
        Log.info(TAG,"L3vpn send relogin message.");
        mHandler.sendMessage(msg);
    }

    /**
     * Only drops the static instance; the static Handler and any bound service connection held by
     * the old instance stay as they were.
     */
    public static void quit() {
        instance = null;
    }

    
    public boolean isIsolationEnable(){
        return SystemConfiguration.getInstance().isIsolationEnable();
    }
    
    /**
     * Chooses isolation mode when the configuration enables it and VPN mode otherwise; the initial
     * LAUNCH_TYPE_LAST value is always overwritten. The login state is always online.
     */
    public boolean startVpnService(Context context) throws IllegalStateException {
        LaunchMode mode = LaunchMode.LAUNCH_TYPE_LAST;
        if(isIsolationEnable()){
            mode = LaunchMode.NET_TYPE_ISOLATION;
        }
        else{
            mode = LaunchMode.NET_TYPE_VPN;
        }
        
        LoginState state = LoginState.LOGIN_STATE_ONLINE;
        
        return startVpnService(context, mode, state);
    }
    
    /**
     * Throws IllegalStateException instead of returning false when the permission is missing;
     * callers must have the user grant it first.
     */
    private boolean startVpnService(Context context, LaunchMode mode, LoginState state) throws IllegalStateException {
        // A non-null intent from prepare is treated as the VPN permission not yet being granted.
        Intent intent = mL3vpnManager.prepare(context);
        if(intent != null) {
            throw new IllegalStateException("vpnservice permission is not enable, please request permission.");
        }

        switch(state){
            case LOGIN_STATE_ONLINE:
                Log.info(TAG, "LOGIN_STATE_ONLINE");
                break;
            case LOGIN_STATE_OFFLINE:
                Log.info(TAG, "LOGIN_STATE_OFFLINE");
                break;
            default:
                break;
        }
        
        // The launch mode and login state go to the service as int extras.
        Intent newIntent = new Intent(context, EasyappSvpnService.class);
        newIntent.putExtra("vpnservice.launch.nettype", mode.intValue());
        newIntent.putExtra("vpnservice.launch.loginstate", state.intValue());
        // From API 26 onward an app can start a service while in the background only through
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(newIntent);
        } else {
            context.startService(newIntent);
        }
        
        return true;
    }
    
    /**
     * Resends the start intent with a new login state so the running service can pick it up,
     * re-reading isolation mode each time. It returns true even though startVpnService may throw.
     */
    public boolean updateVpnServiceState(LoginState state){
        if(mContext == null){
            Log.error(TAG,"svpnLogout exec failed,please check that your code is initialized before updateVpnServiceState!!");
            return false;
        }
        Log.info(TAG, "update vpn service state:"+state.name());
        if(isIsolationEnable()){
            startVpnService(mContext, LaunchMode.NET_TYPE_ISOLATION, state);
        }
        else{
            startVpnService(mContext, LaunchMode.NET_TYPE_VPN, state);
        }
        
        return true;
    }
    
    /**
     * The flow is: mark the task pre-executed, stop the time query thread and service, record the
     * logout type, then run LogoutTask on the shared auth executor. Cleanup finishes later in
     * onTaskFinish.
     */
    public synchronized void svpnLogout(LogoutTaskState.LogoutType logoutType) {
        if(mContext == null){
            Log.error(TAG,"svpnLogout exec failed,please check that your code is initialized before logging out!!");
            return;
        }
        Log.info(TAG,"svpn logout, logoutType:"+logoutType.name());
        mLogoutTaskState.taskState = AsyncTaskState.TASK_PRE_EXECUTED;
        
        stopTimeQryThread();
        // Setting the package makes the action intent resolve only inside this app, as Android 5.0
        // and later require for service intents.
        Intent intent = new Intent("com.garsadex.ssl.vpn.sdk.action.ACTION_TIMEQRY");
        intent.setPackage(mContext.getPackageName());
        mContext.stopService(intent);
        
        mLogoutTaskState.logoutType = logoutType;
        LogoutTask logoutTask = new LogoutTask(this);
        logoutTask.executeOnExecutor(GarsadexAuthManager.VPN_AUTH_TASK_EXECUTOR);
    }

    /**
     * Keeps mTimeQueryservice in step with the binding, and starts the query thread as soon as the
     * binder arrives.
     */
    private class TimeQueryServiceConnection implements ServiceConnection {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mTimeQueryservice = null;
            Log.info(TAG, "TimeQry onService Disconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's local binder type, which works because the
            // service runs in this process.
            mTimeQueryservice =((TimeQryService.TimeQryBinder) service).getService();
            Log.info(TAG, "TimeQry onService Connected");
            startTimeQryThread();
        }

    }

    /**
     * On the first call the thread starts only after onServiceConnected; on later calls the
     * existing connection is reused and the thread is restarted directly.
     */
    private void bindTimeQueryService() {
        if (mTimeQryServiceConnection != null) {
            startTimeQryThread();
        } else {
            if (mContext == null) {
                Log.error(TAG,"svpnLogout exec failed,please check that your code is initialized before bindTimeQueryService!!");
                return;
            }
            mTimeQryServiceConnection = new TimeQueryServiceConnection();
            Intent intent = new Intent("com.garsadex.ssl.vpn.sdk.action.ACTION_TIMEQRY");
            intent.setPackage(mContext.getPackageName());
            // BIND_AUTO_CREATE creates the service if it is not running; on failure the connection
            // field stays set, so a later call will not try to bind again.
            if (!mContext.bindService(intent, mTimeQryServiceConnection,
                    Context.BIND_AUTO_CREATE)) {
                Log.warn(TAG, "fail to bind Service");
            }
        }
    }

    /**
     * Clearing the field after unbinding lets the next bindTimeQueryService bind again.
     */
    private void unbindTimeQueryService() {
        if (mContext == null) {
            Log.error(TAG,"svpnLogout exec failed,please check that your code is initialized before unbindTimeQueryService!!");
            return;
        }
        if (mTimeQryServiceConnection != null) {
            mContext.unbindService(mTimeQryServiceConnection);
            mTimeQryServiceConnection = null;
        }
    }
    
    // 检查客户端是否支持L3VPN，以及服务端是否启用VPN线路或配置了L3VPN资源
    public boolean isNeedVpnService(StringBuilder errInfo) {
        // The buffer is cleared first so it holds only this call's reason. Flow: client
        // unsupported returns false with a message; VPN line disabled returns true only if the
        // resources include an L3VPN entry; VPN line enabled returns true with an empty buffer.
        errInfo.setLength(0);
        if (!SystemConfiguration.getInstance().isL3vpnServiceSupported()) {
            errInfo.append("\u53ea\u652f\u6301Android4.0\u53ca\u4ee5\u4e0a\u7684\u624b\u673a");
            return false;
        } else if (!SystemConfiguration.getInstance().isVpnLineEnable()){
            if(ResourceManager.getInstance().containL3vpnRc()){
                return true;
            }
            else{
                errInfo.append("VPN\u670d\u52a1\u7aef\u6ca1\u6709\u914d\u7f6eL3VPN\u8d44\u6e90");
                return false;
            }
        }
        
        return true;
    }
    
    public void handleL3VpnService() {
        if(mContext == null){
            Log.error(TAG,"svpnLogout exec failed,please check that your code is initialized before handleL3VpnService!!");
            return;
        }
        Log.info(TAG, "handle vpn service");
        startVpnService(mContext);
    }

    /**
     * Every status is forwarded to the auth layer as an int first. Connected posts the tunnel-OK
     * message, disconnected is dispatched on errcode, and any other status is only forwarded.
     */
    @Override
    public void onVpnStatusChanged(VpnStatus status, int errcode) {
        GarsadexAuthForward.getInstance();
        GarsadexAuthForward.vpnStatusCallback(status.intValue());
        if (status == VpnStatus.VPN_STATUS_CONNECTED) {
            Log.info(TAG, "cur vpnstatus is connected!");
            sendTunnelOKMessage(100);
        }

        if(status == VpnStatus.VPN_STATUS_DISCONNECTED) {
            Log.info(TAG,"cur vpnstatus is disconnected! status change code=" + errcode);
            // Codes 4 to 7 and 31 post error -3, 32 posts reboot -6, 9 posts normal result 5, 8
            // runs respondShutdown, and 10 to 12 are only logged. Any other code is logged as
            // ignored.
            switch(errcode){
                case 4:
                    sendErrorMessage("service ip conflict!");
                    break;
                case 5:
                    sendErrorMessage("service ip shortage!");
                    break;
                case 6:
                    sendErrorMessage("service ip kicked!");
                    break;
                case 7:
                    sendErrorMessage("service ip other error!");
                    break;
                case 8:
                    Log.info(TAG, "Receive shutdown command!");
                    respondShutdown();
                    break;
                case 9:
                    Log.info(TAG,"service recv virIP!");
                    sendNormalMessage(5);
                    break;
                case 10:
                    Log.info(TAG,"service ip reset!");
                    break;
                case 11:
                    Log.info(TAG,"service ip reconnect!");
                    break;
                case 12:
                    Log.info(TAG,"service native exit!");
                    break;
                case 31:
                    sendErrorMessage("Start SvpnService failed!");
                    break;
                case 32:
                    sendRebootMessage("system VpnService start failed, need reboot your phone!");
                    break;
                case 35:
                    // The stored flag is read with a default of false and unboxed, so a missing
                    // setting counts as not shut down.
                    boolean isShutDown = (Boolean) SettingManager.getInstance().getGlobalValue("shutdown_state", false);
                    if(isShutDown){
                        // The flag is cleared before the relogin message is sent, so a repeated 35
                        // does not trigger a second relogin.
                        SettingManager.getInstance().setGlobalValue("shutdown_state", false);
                        sendReloginMessage();
                    } else {
                        Log.info(TAG, "Relogining ShutDown=" + isShutDown);
                    }
                    break;
                default:
                    Log.info(TAG, "Ignore invalid signal! + errcode=" + errcode);
                    break;
            }
        }
    }

    /**
     * Goes through getInstance, so after quit this builds a fresh controller whose null context
     * makes svpnLogout log and return.
     */
    @Override
    public void onPermissionRevoke() {
        Log.info(TAG, "Vpn permission revoke");
        getInstance().svpnLogout(LogoutTaskState.LogoutType.VPN_REVOKE_LOGOUT);
    }

    @Override
    public void onTaskStart(AsyncTaskType type) {
        super.onTaskStart(type);
        switch (type) {
            case TYPE_LOGOUT:
                mLogoutTaskState.taskState = AsyncTaskState.TASK_STARTED;
                break;

            default:
                break;
        }
    }

    @Override
    public void onTaskFinish(AsyncTaskType type, AsyncResult result) {
        super.onTaskFinish(type, result);
        switch (type) {
            case TYPE_LOGOUT:
                mLogoutTaskState.taskState = AsyncTaskState.TASK_FINISHED;
                handleLogoutTaskResult();
                break;

            default:
                break;
        }
    }
    
    /**
     * Verifies that the VPN service resolves and requires android.permission.BIND_VPN_SERVICE,
     * which Android needs for a VpnService; only the first resolved entry is checked. Then it
     * verifies that the time query service is declared.
     */
    public boolean checkManifest() {
        if(mContext == null){
            Log.error(TAG,"svpnLogout exec failed,please check that your code is initialized before checkManifest!!");
            return false;
        }
        // 检测AndroidManifest里是否正确配置了EasyappSvpnService
        try {
            Intent intentVpnService = new Intent(mContext, EasyappSvpnService.class);
            List<ResolveInfo> resInfo = mContext.getPackageManager().queryIntentServices(
                    intentVpnService, 0);

            if (resInfo == null || resInfo.isEmpty()) {
                Log.error(TAG, "in AndroidManifest.xml not declare EasyappSvpnService!");
                return false;
            } else {
                if (!"android.permission.BIND_VPN_SERVICE".equals(resInfo.get(0).serviceInfo.permission)) {
                    Log.error(TAG,
                            "in AndroidManifest.xml EasyappSvpnService not declare android.permission.BIND_VPN_SERVICE");
                    return false;
                }
            }

            // The list is cleared and the query run again for the second service.
            resInfo.clear();
            Intent intentTimeQry = new Intent(mContext, TimeQryService.class);
            resInfo = mContext.getPackageManager().queryIntentServices(intentTimeQry, 0);
            if (resInfo == null || resInfo.isEmpty()) {
                Log.error(TAG, "in AndroidManifest.xml not declare TimeQryService!");
                return false;
            }
        } catch (Exception ex) {
            Log.error(TAG,"checkManifest failed!", ex);
        }
        // 检测manifest完毕
        return true;
    }
    
    /**
     * Checks the manifest, resets the shutdown flag and initializes the manager. If the VPN is
     * needed and permission is granted, it binds the time query service and starts the VPN;
     * otherwise it asks the registered activity to request the permission.
     */
    public boolean startVPNBusiness() {
        if (!checkManifest()) {
            return false;
        }
        // Resets the flag that errcode 35 checks, so a value left from an earlier session cannot
        // trigger a relogin.
        SettingManager.getInstance().setGlobalValue("shutdown_state", false);
        mL3vpnManager.init(mContext);
        StringBuilder errorInfo = new StringBuilder("");
        // 检测是否需要服务
        if (isNeedVpnService(errorInfo)) {
            Intent intent = mL3vpnManager.prepare(mContext);
            if (intent == null) { // 有权限，初始化服务进程
                bindTimeQueryService();
                handleL3VpnService();
            } else { // 无权限，转移到主页面授权
                // The activity may already be gone, since only a weak reference is held.
                Activity activity = mActivity.get();
                if (activity == null) {
                    Log.info(TAG, "onL3vpn, activity weakReference get null");
                    return false;
                }
                PackageManager packageManager = activity.getPackageManager();
                ComponentName componentName = activity.getComponentName();
                try {
                    ActivityInfo info = packageManager.getActivityInfo(componentName, 0);
                    // singleInstance模式的Activity不允许使用startActivityForResult
                    Log.info(TAG, "Activity launchMode:" + info.launchMode);
                    if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
                        Log.info(TAG,"L3VPN startActivityForResult launchMode should not be singleInstance!!!!");
                        return false;
                    }
                } catch (Exception e) {
                    Log.info(TAG,"get activity launchMode failed.");
                    e.printStackTrace();
                    return false;
                } 
                // The permission result returns to this activity's onActivityResult with request
                // code 1, and this method still returns true.
                activity.startActivityForResult(intent, 1);
            }
            return true;
        }else {
            // An empty buffer gives the short message; otherwise the reason from isNeedVpnService
            // is appended after a comma.
            if(errorInfo.toString().equals("")) {
                sendErrorMessage("onL3vpn, can't support l3vpn");
            } else {
                sendErrorMessage("onL3vpn, can't support l3vpn" + 
                         ", " + errorInfo.toString() );
            }
            return false;
        }
    }
    
    private void handleLogoutTaskResult() {
        // 清除Cookies
        Log.debug(TAG, "clear all http cookies");
        // Resetting the cookies drops the TWFID and MOBILETWFID cookies set in initVpnConf.
        HttpConnect.initializeCookies();
        
        // 取消认证状态
        SettingManager settingManager = SettingManager.getInstance();
        GlobalSettingUtils.updateTwfid("");
        settingManager.set("twfid.logout", true);
        
        // These static flags switch the three setting managers off until a new session enables
        // them.
        SystemConfiguration.isAbleWork = false;
        ResourceManager.isAbleWork = false;
        SettingManager.isAbleWork = false;
        
        unbindTimeQueryService();
        Log.info(TAG, "logout complete!");
    }
    
    /**
     * Does nothing but log while the binder is not connected; bindTimeQueryService is what brings
     * it up.
     */
    public void startTimeQryThread() {
        if(mTimeQueryservice == null) {
            Log.error(TAG,"TimeQuery IBinder service is null.");
            return;
        }
        
        mTimeQueryservice.startThread();
    }
    
    /**
     * Called from both respondShutdown and svpnLogout; it only logs if the service was never bound
     * or has disconnected.
     */
    public void stopTimeQryThread() {
        if(mTimeQueryservice == null) {
            Log.error(TAG,"TimeQuery IBinder service is null.");
            return;
        }
        
        mTimeQueryservice.stopThread();
    }
    
    /**
     * Puts the bound service into turbo mode; it only logs when the binder is absent.
     */
    public void sendTimeQuery() {
        if(mTimeQueryservice == null) {
            Log.error(TAG,"TimeQuery IBinder service is null.");
            return;
        }
       
        mTimeQueryservice.setTurboMode(true);
    }
    
    /**
     * A static nested class, so it holds no implicit reference to the controller; it reports each
     * phase to the callback under TYPE_LOGOUT.
     */
    private static class LogoutTask extends AsyncTask<Void, Void, Void> {

        private AsyncTaskCallback mCallback;

        LogoutTask(AsyncTaskCallback callback) {
            mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.info(TAG, "Start logout task.");
            mCallback.onTaskStart(AsyncTaskType.TYPE_LOGOUT);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread: it stops the VPN service on API 14 and later, then logs
            // out of the auth layer.
            mCallback.onTaskRunning(AsyncTaskType.TYPE_LOGOUT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                VpnServiceManager.getInstance().stopService();
            }
            GarsadexAuthForward.getInstance().nVpnLogout(false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.info(TAG, "Logout task finish." + Log.getTimestamp());
            // A null result is passed; the controller's handler reads only the type.
            mCallback.onTaskFinish(AsyncTaskType.TYPE_LOGOUT, null);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mCallback.onTaskCancel(AsyncTaskType.TYPE_LOGOUT);
        }
    }
    
}
