/*
 * Runs the SDK's VPN login flow as one shared instance. Each start*Login entry checks the login
 * listener, bypass mode, its arguments and the network. It then initialises the auth core with
 * this object as its delegate, stores the login parameters, records the address and posts a
 * line-selection task. When a line is chosen, WaitForLogoutEndTask runs on the single-thread
 * executor and calls vpnAddressInit. The core then reports through vpnCallback, which either
 * submits the next doVPNAuth step, asks the caller for more input, or ends in success or failure.
 * Results reach the weakly held LoginResultListener on the main thread, and mIsCallBacked lets at
 * most one result through between resets; status changes are compared with the static sVpnStatus
 * before StatusChangeManager is told.
 */
package com.garsadex.ssl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.common.EnumHelperUtil;
import com.garsadex.ssl.common.ErrorCode;
import com.garsadex.ssl.common.ReasonCode;
import com.garsadex.ssl.common.SFError;
import com.garsadex.ssl.common.Values;
import com.garsadex.ssl.common.VpnCommon;
import com.garsadex.ssl.easyapp.GarsadexNbAuth;
import com.garsadex.ssl.l3vpn.service.AppStore;
import com.garsadex.ssl.l3vpn.service.DTGarsadexTunnelSocket;
import com.garsadex.ssl.l3vpn.service.VpnServiceManager;
import com.garsadex.ssl.l3vpn.service.VpnStatus;
import com.garsadex.ssl.service.auth.AuthNativesManager;
import com.garsadex.ssl.service.line.LineResult;
import com.garsadex.ssl.service.line.LineSelectionTask;
import com.garsadex.ssl.service.line.SelectLineCallback;
import com.garsadex.ssl.service.netmonitor.NetworkHelper;
import com.garsadex.ssl.service.netmonitor.NetworkMonitor;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GarsadexAuthManager encapsulate the sdk public methods, Contain all the
 * operations with authentication.
 *
 */

public class GarsadexAuthManager implements SelectLineCallback, IVpnDelegate {

	private final static String TAG = "GarsadexAuthManager";
	/**
	 * Created eagerly when the class loads. The private constructor makes this the only instance,
	 * and it binds mSFAuth to the auth core at that point.
	 */
	private final static GarsadexAuthManager INSTANCE = new GarsadexAuthManager();
	/**
	 * A single worker thread is shared by the tunnel probes and WaitForLogoutEndTask. These
	 * background steps therefore run one at a time, in the order they were submitted.
	 */
	public static final ExecutorService VPN_AUTH_TASK_EXECUTOR = Executors.newSingleThreadExecutor();
	/**
	 * Every listener callback is posted through this handler. Callers always receive login results
	 * and status changes on the main thread, whichever thread the core used to call back.
	 */
	Handler mainHandler = new Handler(Looper.getMainLooper());
    private final static String EXCEPTION_LOGIN_RESULT_LISTENER = "LoginResultListener should not be null.";
    private final static String EXCEPTION_RAND_CODE_LISTENER = "RandCodeListener should not be null.";
    private final static String EXCEPTION_STATUS_CHANGE_LISTENER = "StatusChangeListener should not be null.";

	/**
	 * Both listeners are held weakly, so the manager does not keep them alive. Once a listener is
	 * collected, the start and do methods throw for a missing login listener, and the send methods
	 * only log.
	 */
	private WeakReference<LoginResultListener> mLoginResultListener = null;
	private WeakReference<RandCodeListener> mRandCodeListener = null;
	private Application mApplication = null;

	/**
	 * The auth core. Login parameters are written into it with setLoginParam, and init, vpnInit,
	 * vpnLogin and logout are all called on it.
	 */
	private com.garsadex.ssl.GarsadexAuth mSFAuth = null;
	/**
	 * Used by vpnAddressInit when the URL carries no explicit port, because URL.getPort then
	 * returns -1.
	 */
	private static final int DEFAULT_PORT = 443;

    //当前VPN状态
	private static IConstants.VPNStatus sVpnStatus = IConstants.VPNStatus.VPNOFFLINE;

    /**
     * Guards the listener: the first posted result sets it and later ones are dropped. Every start
     * and do method clears it before validation, so early failures are still delivered.
     */
    private boolean mIsCallBacked = false;
	/**
	 * Set only by setLogLevel and read only through getLogLevel in this class.
	 */
	private int mLogLevel = android.util.Log.INFO;
    /**
     * Starts as COMMON. initSdkMode or enableByPassMode can switch it to BYPASS, and nothing here
     * switches it back.
     */
    private IConstants.SdkMode mSdkMode = IConstants.SdkMode.COMMON;

	/**
	 * Filled by dealVPNAddress. mAddress later serves as the key when onSelectLineSuccess saves
	 * the selected line.
	 */
	private String mAddress = "";
	private String mHostStr = "";
	/**
	 * The auth type submitted once the core reports init success (vpnCallback result 1). It is
	 * also resumed after a random-code step. Each start method overwrites it with its own type: 1,
	 * 0, 16, 11 or 2048.
	 */
	private int mLoginType = 0x11;
	/**
	 * Set by vpnModeInit to 1 for EASYAPP and to 2 otherwise. After the main auth step,
	 * vpnCallback uses it to choose between reporting success at once and waiting for tunnel
	 * detection.
	 */
	private int mVPNMode = 2;
	/**
	 * Sent as a decimal string under the connect-timeout parameter by initCommonParams.
	 * setAuthConnectTimeOut keeps it above zero.
	 */
	private int mAuthConnectTimeOut = 30; // seconds
	/**
	 * Remembered by the password login paths so the one-argument doRenewPasswordAuth can reject a
	 * new password equal to the current one.
	 */
	private String mUserPassword = null;
	private String mDefaultLanguage = "zh_CN";
	/**
	 * Written by initCommonParams to the core and to the global settings as the string "true" or
	 * "false"; disableAutoLogin is the only setter here.
	 */
	private boolean mAutoLoginOff = false;

    /**
     * With a 100 ms delay between probes, at most 100 probes run. Between the first and the forced
     * success lie 99 delays, or about 9.9 seconds of waiting plus the probe time.
     */
    private final static int DETECT_TUNNEL_MAX_COUNT = 100;
    private final static int DETECT_TUNNEL_DEFAULT_DELAY_MILLIS = 100;
    /**
     * Static and shared by every probe loop. It is reset to 0 only when a probe ends the loop, so
     * a loop that never finishes leaves its count for the next one.
     */
    private static int mCurrentDetectTunnelCount = 0;
	public static String SDK_JAVA_VERSION = "M7.6.3_01_JAVA_23";

	/**
	 * 回调接口 used to respond to the user selected results.
	 *
	 */
	interface DNSCallback {
		public void doAfterDNSTask(final boolean success, String ip);
	}

	/**
	 * Performs one tunnel probe. If the tunnel is not online yet, it reposts the runnable that
	 * builds the next task, so probes repeat until one succeeds or the cap is reached.
	 */
	class DetectTunnelOnlineTask extends AsyncTask<String, Void, Boolean> {
		private Handler mMainHandler = null;
		private Runnable mRunnable = null;

		public DetectTunnelOnlineTask(Handler mainHandler, Runnable runnable) {
			mMainHandler = mainHandler;
			mRunnable = runnable;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean online = false;
			// Only exactly one host argument is probed. Any other argument count returns false and
			// counts as a failed probe.
			if (null != params && 1 == params.length) {
				try {
					String vpnHost = params[0];
					Log.info(TAG, "vpnHost: " + vpnHost);
					online = DTGarsadexTunnelSocket.detectTunnel(vpnHost);
				} catch (Exception ex) {
					Log.error(TAG, "detect online with an exception", ex);
					// 出现异常时按在线处理，结束探测循环
					online = true;
				}
			}
			return online;
		}

		@Override
		protected void onPostExecute(Boolean online) {
			// The count rises before the cap check, so the 100th finished probe forces success.
			// For example, a count of 99 becomes 100, and 100 >= 100 turns online to true even if
			// the probe failed.
			mCurrentDetectTunnelCount++;
            Log.info(TAG, "detectTunnel count=" + mCurrentDetectTunnelCount + " online=" + online);
            // 达到最大探测次数时，强制把当前状态设为登陆成功，然后跳出detectTunnel
			online = (mCurrentDetectTunnelCount >= DETECT_TUNNEL_MAX_COUNT) ? true : online;
			if (online) {
				Log.info(TAG, "detect tunnel online ok!" + Log.getTimestamp());
				// 通知上层
				notifyStatusChanged(ReasonCode.STATUS_LOGIN_SUCCESS.value(), "");
				sendSuccessMessage();
				// Reset so the next login's probe loop starts counting from zero.
				mCurrentDetectTunnelCount = 0;
			} else {
				// detectTunnel
				mMainHandler.postDelayed(mRunnable, DETECT_TUNNEL_DEFAULT_DELAY_MILLIS);
			}
		}
	}

	/**
	 * 选路后，等待上一次VPN登出结束任务
	 *
	 */
    private class WaitForLogoutEndTask extends AsyncTask<Void, Void, Void> {
        String vpnAddress = "";
        public WaitForLogoutEndTask(String vpnAddress){
            this.vpnAddress = vpnAddress;
        }
        @Override
        protected Void doInBackground(Void... params) {
            // The background step only logs. Its value is ordering: on the single-thread executor
            // it runs only after earlier queued tasks finish, and onPostExecute then runs on the
            // main thread.
            Log.info(TAG, "WaitForLogoutEndTask begin" + Log.getTimestamp());
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            Log.info(TAG, "WaitForLogoutEndTask end" + Log.getTimestamp());
            // Starts core init with the address chosen by line selection, not the address the
            // caller passed in.
            vpnAddressInit(vpnAddress);
        }
    }

	/**
	 * GarsadexAuthManager Singleton mode
	 *
	 * @return
	 */
	public static GarsadexAuthManager getInstance() {
		return INSTANCE;
	}

	public Application getmApplication(){
		return mApplication;
	}

	private GarsadexAuthManager() {
		// The singleton's only constructor. It binds the core once, and every later login reuses
		// this same core object.
		mSFAuth = GarsadexAuth.getInstance();
	}

	/**
	 * sFinish the login process with the password authentication, it is
	 * recommended that users invoke it .
	 */
    public void startPasswordAuthLogin(final Application application, final Activity activity, IConstants.VPNMode vpnMode, final URL vpnAddress,
                                 String userName, String userPassword) throws SFException {
		// Logs with a new Throwable so the caller's stack appears in the log. The steps that
		// follow run in a fixed order: guard reset, SDK mode, ticket clear, listener check,
		// bypass, validation, network, init, parameters, line selection.
		Log.info(TAG, "startPasswordAuthLogin invoked", new Throwable());
		mIsCallBacked = false;
        // May switch the SDK to bypass when the app is detected as encapsulated; the check below
        // then short-circuits the whole login.
        initSdkMode(application);
		clearTicketInfo();
		// Only a missing listener throws. Every later failure is reported asynchronously through
		// onLoginFailed.
		if (mLoginResultListener == null || mLoginResultListener.get() == null) {
			Log.warn(TAG, "LoginResultListener is null");
			throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
		}
        if(mSdkMode == IConstants.SdkMode.BYPASS){
            // In bypass mode the login succeeds immediately, with no network or core calls.
            sendSuccessMessage();
            return;
        }
		// A null application, activity, mode or URL is reported with the URL-invalid code.
		if (!checkVPNInitParameters(application, activity, vpnMode)
				|| vpnAddress == null) {
			sendFailedMessage(ErrorCode.SF_ERROR_URL_INVALID, SFError
					.getErrorDesc(ErrorCode.SF_ERROR_URL_INVALID));
			return;
		}
		// The user name must be non-empty, but only a null password is rejected; an empty password
		// string passes.
		if (TextUtils.isEmpty(userName) || null == userPassword) {
			sendFailedMessage(ErrorCode.SF_ERROR_PASSWOR_INVALID, SFError
					.getErrorDesc(ErrorCode.SF_ERROR_PASSWOR_INVALID));
			return;
		}
		if (!NetworkHelper.isNetworkConnected(application
				.getApplicationContext())) {
			Log.info(TAG, "Network is not enable.");
			sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
					SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
			return;
		}
        // vpnModeInit picks the mode and initialises the core with this object as its
        // IVpnDelegate, so later core callbacks arrive in vpnCallback. An init exception is turned
        // into an init-error failure.
        try {
            // vpn init
            vpnModeInit(application, activity, vpnMode);
        }catch(SFException e){
            Log.error(TAG,Log.getExceptionContent(e));
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_INIT_ERROR,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_INIT_ERROR));
            return;
        }
		// Writes the timeout, auto-login flag and language before the credentials. A setter called
		// earlier therefore takes effect only from this start call on.
		initCommonParams();
		mSFAuth.setLoginParam("NamePasswordAuth.name", userName);
        mSFAuth.setLoginParam("NamePasswordAuth.password", userPassword);
		// Type 1 is submitted through doVPNAuth once vpnCallback reports init success.
		this.mLoginType = 1;
		// Must be set before startVpnLine, which reads the application context from this field.
		mApplication = application;
        mUserPassword = userPassword;
		// Records the host and the full URL string; the full string is what gets passed to line
		// selection.
		final String address = dealVPNAddress(vpnAddress);
        startVpnLine(address);
	}

	/**
	 * Finish the login process with the certificate authentication, it is
	 * recommended that users invoke it .
	 */
    public void startCertificateAuthLogin(final Application application, final Activity activity, IConstants.VPNMode vpnMode,
                                          final URL vpnAddress, String certificatePath, String pwd) throws SFException {
		// Same sequence as the password login, but the credentials are the certificate path and
		// its passphrase, submitted as type 0.
		Log.info(TAG, "startCertificateAuthLogin invoked", new Throwable());
		mIsCallBacked = false;
        initSdkMode(application);
		clearTicketInfo();
		if (mLoginResultListener == null || mLoginResultListener.get() == null) {
			Log.warn(TAG, "LoginResultListener is null");
			throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
		}
        if(mSdkMode == IConstants.SdkMode.BYPASS){
            sendSuccessMessage();
            return;
        }
		if (!checkVPNInitParameters(application, activity, vpnMode)
				|| vpnAddress == null) {
			sendFailedMessage(ErrorCode.SF_ERROR_URL_INVALID, SFError
					.getErrorDesc(ErrorCode.SF_ERROR_URL_INVALID));
			return;
		}
		// The path must be non-empty, while the passphrase is rejected only when null.
		if (TextUtils.isEmpty(certificatePath) || null == pwd) {
			sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY, SFError
					.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
			return;
		}
		if (!NetworkHelper.isNetworkConnected(application
				.getApplicationContext())) {
			Log.info(TAG, "Network is not enable.");
			sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
					SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
			return;
		}

        try{
            // vpn init
            vpnModeInit(application, activity, vpnMode);
        }catch(SFException e){
            Log.error(TAG,Log.getExceptionContent(e));
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_INIT_ERROR,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_INIT_ERROR));
            return;
        }

        initCommonParams();

		mSFAuth.setLoginParam("CertAuth.Certs.P12File", certificatePath);
		mSFAuth.setLoginParam("CertAuth.Certs.PassWord", pwd);
		// Type 0 is the same type doCertificateAuth submits when the caller retries with another
		// certificate.
		this.mLoginType = 0;
		mApplication = application;

        final String address = dealVPNAddress(vpnAddress);
        startVpnLine(address);
	}

	/**
	 * 使用VPN服务器返回的session_id发起登录请求
	 * @param application Application
	 * @param activity Activity
	 * @param vpnMode VPN模式，支持两种
	 * @param vpnAddress VPN地址
	 * @param session VPN返回的Session_id
	 * @throws SFException
	 */
    public void startSessionAuthLogin(final Application application, final Activity activity, IConstants.VPNMode vpnMode,
                                      final URL vpnAddress, String session) throws SFException {
		// Same sequence as the password login, without the invocation log; the session string is
		// submitted as type 16.
		mIsCallBacked = false;
        initSdkMode(application);
		clearTicketInfo();
		if (mLoginResultListener == null || mLoginResultListener.get() == null) {
			Log.warn(TAG, "LoginResultListener is null");
			throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
		}
        if(mSdkMode == IConstants.SdkMode.BYPASS){
            sendSuccessMessage();
            return;
        }

		if (!checkVPNInitParameters(application, activity, vpnMode)
				|| vpnAddress == null) {
			sendFailedMessage(ErrorCode.SF_ERROR_URL_INVALID, SFError
					.getErrorDesc(ErrorCode.SF_ERROR_URL_INVALID));
			return;
		}
		// An empty or null session fails with the empty-parameter code before any network check.
		if (TextUtils.isEmpty(session)) {
			sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY, SFError
					.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
			return;
		}
		if (!NetworkHelper.isNetworkConnected(application
				.getApplicationContext())) {
			Log.info(TAG, "Network is not enable.");
			sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
					SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
			return;
		}
        try{
            // vpn init
            vpnModeInit(application, activity, vpnMode);
        }catch(SFException e){
            Log.error(TAG,Log.getExceptionContent(e));
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_INIT_ERROR,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_INIT_ERROR));
            return;
        }
		initCommonParams();
		mSFAuth.setLoginParam("TwfidAuth.twfid", session);
		mLoginType = 16;
		mApplication = application;
        final String address = dealVPNAddress(vpnAddress);
        startVpnLine(address);
	}

	/**
	 * 使用钉钉授权码登录
	 * @param application
	 * @param activity
	 * @param vpnMode
	 * @param vpnAddress: 网关地址
	 * @param type: code的类型
	 * @param authInfo: code
	 * @throws SFException
	 */
	public void startDingTalkCodeAuthLogin(final Application application, final Activity activity, IConstants.VPNMode vpnMode,
			final URL vpnAddress, String type, String authInfo) throws SFException {
		// Same sequence as the other start methods; the code type and code are stored as login
		// parameters and submitted as type 11.
		mIsCallBacked = false;
        initSdkMode(application);
		clearTicketInfo();
		if (mLoginResultListener == null || mLoginResultListener.get() == null) {
			Log.warn(TAG, "LoginResultListener is null");
			throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
		}
        if(mSdkMode == IConstants.SdkMode.BYPASS){
            sendSuccessMessage();
            return;
        }

		if (!checkVPNInitParameters(application, activity, vpnMode)|| vpnAddress == null) {
			sendFailedMessage(ErrorCode.SF_ERROR_URL_INVALID, SFError
					.getErrorDesc(ErrorCode.SF_ERROR_URL_INVALID));
			return;
		}
		// Only the code itself is checked. A null or empty type is passed through to the core
		// unchanged.
		if (TextUtils.isEmpty(authInfo)) {
			sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY, SFError
					.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
			return;
		}
		if (!NetworkHelper.isNetworkConnected(application
				.getApplicationContext())) {
			Log.info(TAG, "Network is not enable.");
			sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
					SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
			return;
		}
        try{
            // vpn init
            vpnModeInit(application, activity, vpnMode);
        }catch(SFException e){
            Log.error(TAG,Log.getExceptionContent(e));
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_INIT_ERROR,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_INIT_ERROR));
            return;
        }
		initCommonParams();
		mSFAuth.setLoginParam("CodeAuth.type", type);
		mSFAuth.setLoginParam("CodeAuth.info", authInfo);
		mLoginType = 11;
		mApplication = application;
        final String address = dealVPNAddress(vpnAddress);
        startVpnLine(address);
	}

    /**
     * 设置动态网段模式DNS白名单
     * @param domainList（域名列表）
     * @return true代表设置成功，false代表设置失败.
     */
    public boolean setDnsWhiteList(List<String> domainList) {
        // Passes the domain list to the core and returns the core's own result.
        return mSFAuth.setDnsWhiteList(domainList);
    }


    /**
     * 使用托管登录
     */
	public void startTicketAuthLogin(final Application application, final Activity activity, IConstants.VPNMode vpnMode)
			throws SFException {
		// Unlike the other entry points, this one does not clear ticket info first, because the
		// ticket code and address are read from TicketAuthManager below.
		mIsCallBacked = false;
        initSdkMode(application);
        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            sendSuccessMessage();
            return;
        }
		// TicketAuthManager is initialised before ticketAuthAvailable queries it.
		TicketAuthManager.getInstance().init(application);
        // Missing parameters and an unavailable ticket are both reported with the URL-invalid
        // code.
        if (!checkVPNInitParameters(application, activity, vpnMode) || !ticketAuthAvailable(application)) {
            Log.info(TAG, "ticket auth invalid");
            sendFailedMessage(ErrorCode.SF_ERROR_URL_INVALID, SFError.getErrorDesc(ErrorCode.SF_ERROR_URL_INVALID));
            return;
        }
        if (!NetworkHelper.isNetworkConnected(application.getApplicationContext())) {
            Log.info(TAG, "Network is not enable.");
            sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
            return;
        }
        try {
            // vpn init
            vpnModeInit(application, activity, vpnMode);
        } catch (SFException e) {
            Log.error(TAG, Log.getExceptionContent(e));
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_INIT_ERROR,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_INIT_ERROR));
            return;
        }
        String ticketCode = TicketAuthManager.getInstance().getmTicketCode();
        String ticketVpnAddress = TicketAuthManager.getInstance().getmVpnAddress();
        initCommonParams();
        mSFAuth.setLoginParam("auth.ticket.key", ticketCode);
        this.mLoginType = 2048;
        mApplication = application;

        if(!ticketVpnAddress.startsWith("https://") && !ticketVpnAddress.startsWith("http://"))
            ticketVpnAddress = String.format(Locale.getDefault(), "https://%s", ticketVpnAddress);
        final URL vpnAddress;
        try {
            vpnAddress = new URL(ticketVpnAddress);
        } catch (MalformedURLException e) {
            Log.error(TAG,"vpn address invalid");
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_INIT_ERROR,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_INIT_ERROR));
            return ;
        }
        final String address = dealVPNAddress(vpnAddress);
        startVpnLine(address);
    }
    
	/**
	 * enable ticketAuth
	 * @param context Context
	 * @return return true if enable ticketAutch
	 */
	public boolean ticketAuthAvailable(final Context context) {
        // In bypass mode this reports no ticket login, without consulting TicketAuthManager.
        if(mSdkMode == IConstants.SdkMode.BYPASS){
            return false;
        }
		return TicketAuthManager.getInstance().ticketAuthAvailable(context);
	}

    /**
     * One-way in this class: no shown method sets the mode back to COMMON.
     */
    public void enableByPassMode(){
        mSdkMode = IConstants.SdkMode.BYPASS;
    }

	/**
	 * Pushes values set through the builder-style setters into the core's login parameters, and
	 * mirrors the auto-login flag and language into the global settings.
	 */
	private void initCommonParams(){
		mSFAuth.setLoginParam("Auth.Connect.timeout",
				String.valueOf(mAuthConnectTimeOut));
		mSFAuth.setLoginParam("GarsadexSdk.AutoLogin.Off.Key", String.valueOf(mAutoLoginOff));
		mSFAuth.setLoginParam("Auth.Device.language", mDefaultLanguage);

		SettingManager.getInstance().setGlobalValue("global_auto_login_off", mAutoLoginOff);
		SettingManager.getInstance().setGlobalValue("global_language", mDefaultLanguage);
	}

	/**
	 *
	 *  @Description: check if this vpnApp is encapsulated in an apkfile
	 *  if the vpnApp is encapsulated in an apkfile(return true by
	 *  VpnCommon.isEncapsulationApp(context)), switch to the bypass-mode to
	 *  escape from the sfsdk.
	 */
    private void initSdkMode(Context context) {
	    // Only ever moves the mode to BYPASS. An app that is not encapsulated keeps whatever mode
	    // is already set.
	    if (VpnCommon.isEncapsulationApp(context)) {
            mSdkMode = IConstants.SdkMode.BYPASS;
        }
    }

    /**
     * 提交vpn认证的随机码
     * @param randcode 随机码
     * @throws SFException
     */
	public void doRandCodeAuth(String randcode) throws SFException {
        // In bypass mode, this and the other do*Auth methods return without calling the listener
        // at all.
        if(mSdkMode == IConstants.SdkMode.BYPASS){
            return;
        }
		if (mLoginResultListener == null || mLoginResultListener.get() == null) {
			Log.warn(TAG, "LoginResultListener is null");
			throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
		}
		mIsCallBacked = false;
		if (TextUtils.isEmpty(randcode)) {
			Log.error(TAG, "the graphic code is not set.");
			sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY, SFError
					.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
			return;
		}
		// Relies on mApplication having been stored by an earlier start*Login call that passed
		// validation.
		if (!NetworkHelper.isNetworkConnected(mApplication
				.getApplicationContext())) {
			Log.info(TAG, "Network is not enable.");
			sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
					SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
			return;
		}
		mSFAuth.setLoginParam("NamePasswordAuth.svpn_rand_code", randcode);
		// Type 22 is submitted to the core as type 1. When the core accepts it, vpnCallback
		// resumes mLoginType if the login did not start as a password login.
		doVPNAuth(22);
	}

    /**
     * 提交用户名密码认证, 用于用户名密码认证第一次提交
     * @param userName 用户名
     * @param userPassword 密码
     * @throws SFException
     */
	public void doPasswordAuth(String userName, String userPassword) throws SFException {
        if(mSdkMode == IConstants.SdkMode.BYPASS){
            return;
        }
		if (mLoginResultListener == null || mLoginResultListener.get() == null) {
			Log.warn(TAG, "LoginResultListener is null");
			throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
		}
		mIsCallBacked = false;
		if (TextUtils.isEmpty(userName) || null == userPassword) {
			sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY, SFError
					.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
			return;
		}
		if (!NetworkHelper.isNetworkConnected(mApplication
				.getApplicationContext())) {
			Log.info(TAG, "Network is not enable.");
			sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
					SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
			return;
		}
        // Stored before submitting, so a later one-argument renew compares against the password
        // just sent.
        mUserPassword = userPassword;
		mSFAuth.setLoginParam("NamePasswordAuth.name", userName);

		mSFAuth.setLoginParam("NamePasswordAuth.password", userPassword);

		// Resubmits under type 1, the same type startPasswordAuthLogin uses.
		doVPNAuth(1);
	}

    /**
     * 提交证书认证, 用于证书或证书口令错误情况重新认证
     * @param certPath 证书路径
     * @param certPassword 证书口令
     * @throws SFException
     */
	public void doCertificateAuth(String certPath, String certPassword)
			throws SFException {
        if(mSdkMode == IConstants.SdkMode.BYPASS){
            return;
        }
		if (mLoginResultListener == null || mLoginResultListener.get() == null) {
			Log.warn(TAG, "LoginResultListener is null");
			throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
		}
		mIsCallBacked = false;
		if (TextUtils.isEmpty(certPath) || null == certPassword) {
			sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY, SFError
					.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
			return;
		}
		if (!NetworkHelper.isNetworkConnected(mApplication
				.getApplicationContext())) {
			Log.info(TAG, "Network is not enable.");
			sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
					SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
			return;
		}
		mSFAuth.setLoginParam("CertAuth.Certs.P12File", certPath);
		mSFAuth.setLoginParam("CertAuth.Certs.PassWord", certPassword);

		// Type 0 resubmits the certificate step with the new path and passphrase.
		doVPNAuth(0);
	}

    /**
     * 提交手机短信认证
     * @param smsCode 短信验证码
     * @throws SFException
     */
	public void doSMSAuth(String smsCode) throws SFException {
        if(mSdkMode == IConstants.SdkMode.BYPASS){
            return;
        }
		if (mLoginResultListener == null || mLoginResultListener.get() == null) {
			Log.warn(TAG, "LoginResultListener is null");
			throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
		}
		mIsCallBacked = false;
		if (TextUtils.isEmpty(smsCode)) {
			sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY, SFError
					.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
			return;
		}
		if (!NetworkHelper.isNetworkConnected(mApplication
				.getApplicationContext())) {
			Log.info(TAG, "Network is not enable.");
			sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
					SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
			return;
		}
		mSFAuth.setLoginParam("Message.Auth.Code", smsCode);
		// The SMS code goes out as type 2, the type for which getAuthMessage builds an SmsMessage.
		doVPNAuth(2);
	}

    /**
     * 提交radius认证
     * @param radiusCode radius验证码
     * @throws SFException
     */
	public void doRadiusAuth(String radiusCode) throws SFException {
        if(mSdkMode == IConstants.SdkMode.BYPASS){
            return;
        }
		if (mLoginResultListener == null || mLoginResultListener.get() == null) {
			Log.warn(TAG, "LoginResultListener is null");
			throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
		}
		mIsCallBacked = false;
		if (TextUtils.isEmpty(radiusCode)) {
			sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY, SFError
					.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
			return;
		}
		if (!NetworkHelper.isNetworkConnected(mApplication
				.getApplicationContext())) {
			Log.info(TAG, "Network is not enable.");
			sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
					SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
			return;
		}

		mSFAuth.setLoginParam("Challenge.Auth.Reply", radiusCode);
		// The reply goes out as type 6, the type for which getAuthMessage builds a
		// ChallengeMessage.
		doVPNAuth(6);
	}

    /**
     * 提交动态令牌认证
     * @param token 动态令牌验证码
     * @throws SFException
     */
	public void doTokenAuth(String token) throws SFException {
        if(mSdkMode == IConstants.SdkMode.BYPASS){
            return;
        }
		if (mLoginResultListener == null || mLoginResultListener.get() == null) {
			Log.warn(TAG, "LoginResultListener is null");
			throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
		}
		mIsCallBacked = false;
		if (TextUtils.isEmpty(token)) {
			sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY, SFError
					.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
			return;
		}
		if (!NetworkHelper.isNetworkConnected(mApplication
				.getApplicationContext())) {
			Log.info(TAG, "Network is not enable.");
			sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
					SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
			return;
		}

		mSFAuth.setLoginParam("Token.Auth.Code", token);
		// The token goes out as type 7. getAuthMessage builds no message for that type, so a
		// follow-up request for it carries null.
		doVPNAuth(7);
	}

    /**
     * 提交修改密码（只输入新密码），用于密码过期后续重新认证
     * @param newPassword 新密码
     * @throws SFException
     */
	public void doRenewPasswordAuth(String newPassword) throws SFException {
        if(mSdkMode == IConstants.SdkMode.BYPASS){
            return;
        }
		if (mLoginResultListener == null || mLoginResultListener.get() == null) {
			Log.warn(TAG, "LoginResultListener is null");
			throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
		}
		mIsCallBacked = false;

		// mUserPassword is set only by the password paths. After a certificate, session, code or
		// ticket login it may still be null and fail here, or hold a password from an earlier
		// login.
		if (mUserPassword == null || newPassword == null) {
			sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY, SFError
					.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
			return;
		}
		// TextUtils.equals compares by content. Example: a current password "a1" and a new
		// password "a1" fail with the same-as-old code without any network use.
		if (TextUtils.equals(mUserPassword, newPassword)) {
			sendFailedMessage(ErrorCode.SF_ERROR_NEW_PASSWORD_SAME_AS_OLD,
					SFError.getErrorDesc(ErrorCode.SF_ERROR_NEW_PASSWORD_SAME_AS_OLD));
			return;
		}
		if (!NetworkHelper.isNetworkConnected(mApplication
				.getApplicationContext())) {
			Log.info(TAG, "Network is not enable.");
			sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
					SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
			return;
		}

		mSFAuth.setLoginParam("NamePasswordAuth.password.new",
				newPassword);
		// Type 18 is also the type for which vpnCallback appends the password policy to a
		// forced-change error.
		doVPNAuth(18);
	}

    /**
     * 提交修改密码(需要输入当前密码和新密码)，用于密码过期后续重新认证
     * @param oldPassword 原密码
     * @param newPassword 新密码
     * @throws SFException
     */
	public void doRenewPasswordAuth(String oldPassword, String newPassword) throws SFException {
		if(mSdkMode == IConstants.SdkMode.BYPASS){
			return;
		}
		if (mLoginResultListener == null || mLoginResultListener.get() == null) {
			Log.warn(TAG, "LoginResultListener is null");
			throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
		}
		mIsCallBacked = false;

		if (oldPassword == null || newPassword == null ) {
			sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY, SFError
					.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
			return;
		}
		if (TextUtils.equals(oldPassword, newPassword)) {
			sendFailedMessage(ErrorCode.SF_ERROR_NEW_PASSWORD_SAME_AS_OLD,
					SFError.getErrorDesc(ErrorCode.SF_ERROR_NEW_PASSWORD_SAME_AS_OLD));
			return;
		}
		if (!NetworkHelper.isNetworkConnected(mApplication
				.getApplicationContext())) {
			Log.info(TAG, "Network is not enable.");
			sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID,
					SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
			return;
		}

		// Both the old and the new password are written, so the core receives the current password
		// from the caller rather than the remembered one.
		mSFAuth.setLoginParam("NamePasswordAuth.password", oldPassword);
		mSFAuth.setLoginParam("NamePasswordAuth.password.new", newPassword);
		doVPNAuth(20);
	}

	/**
	 * Returns false on the first missing value and logs which group was missing. Callers map false
	 * to the URL-invalid failure.
	 */
	private boolean checkVPNInitParameters(Application application,
			Activity activity, IConstants.VPNMode vpnMode) {
		if (application == null || activity == null) {
			Log.error(TAG, "Application or context should not be null.");
			return false;
		}

		if (vpnMode == null) {
			Log.error(TAG, "VPN type is invlid.");
			return false;
		}
		return true;
	}

	/**
	 * Any mode other than EASYAPP, including future enum values, selects mode 2.
	 */
	private void vpnModeInit(Application application, Activity activity,
						  IConstants.VPNMode vpnMode) throws SFException {
		if (vpnMode == IConstants.VPNMode.EASYAPP) {
			mVPNMode = 1;
		} else {
			mVPNMode = 2;
		}
		mSFAuth.init(application, activity, this, mVPNMode);
	}

	/**
	 * Turns the selected address into a host value and a port for the core. Success is not
	 * reported here; the flow continues when the core calls vpnCallback with result 1.
	 */
	private void vpnAddressInit(final String address) {
		try {
            String tmpStr = address;
            if(!tmpStr.startsWith("https://") && !tmpStr.startsWith("http://"))
                tmpStr = String.format(Locale.getDefault(), "https://%s", address);
            URL vpnAddressURL = new URL(tmpStr);
            // Only the host part is converted; any scheme, path or query is dropped. The port is
            // taken separately below.
            long hostLong = VpnCommon.ipToLong(vpnAddressURL.getHost());
			// Example: an address with no port gives getPort() -1, so 443 is used; an address
			// ending in ":8443" gives 8443.
			int port = vpnAddressURL.getPort() < 0 ? DEFAULT_PORT : vpnAddressURL.getPort();
			// A false return is reported at once with the core's error text logged, and the flow
			// stops there.
			if (!mSFAuth.vpnInit(hostLong, port)) {
                Log.error(TAG, "vpn init fail, error is " +  mSFAuth.vpnGeterr());
				sendFailedMessage(ErrorCode.SF_ERROR_AUTH_INIT_ERROR, SFError
						.getErrorDesc(ErrorCode.SF_ERROR_AUTH_INIT_ERROR));
			}
		} catch (MalformedURLException e) {
			Log.error(TAG,"Malformed URL Error, ", e);
			sendFailedMessage(ErrorCode.SF_ERROR_ADDRESS_FORMAT, SFError
					.getErrorDesc(ErrorCode.SF_ERROR_ADDRESS_FORMAT));
		}
	}

    /**
     * 登出
     */
	public void vpnLogout() {
        // In bypass mode nothing is torn down, since no core session was started.
        if(mSdkMode == IConstants.SdkMode.BYPASS){
            return;
        }
		// Clears the stored ticket so a later ticket login cannot reuse it.
		clearTicketInfo();
		if (null != mApplication){
            NetworkMonitor.getInstance().stopMonitor(mApplication);
		}
        // Cancels any pending CONNECT line selection, so a late selection result cannot start a
        // new init after logout.
        LineSelectionModel.getInstance().doCancelLineTask(LineSelectionTask.TaskType.CONNECT);
		// The core's logout result arrives through vpnCallback; result 3 there posts the
		// user-logout status.
		mSFAuth.vpnLogout();
	}

	/**
	 * vpn callback
	 *
	 * @param vpnResult
	 *            return code
	 * @param authType
	 *            the auth type of the next auth
	 */
	@Override
	public void vpnCallback(int vpnResult, int authType) {
        // Central dispatch for the core's results. vpnResult selects the stage, and authType
        // carries the next or finished auth step.
        if(mSdkMode == IConstants.SdkMode.BYPASS){
            return;
        }
		// The error code and text are read before the switch, so each failure branch reports what
		// the core last recorded. A null text becomes "".
		ErrorCode errorCode = EnumHelperUtil.getByIntegerCode(ErrorCode.class, "value", mSFAuth.vpnGetErrorCode());
		String errString = mSFAuth.vpnGeterr() == null ? "" : mSFAuth.vpnGeterr();
		switch (vpnResult) {
		// vpn初始化失败
		case -2:
			Log.info(TAG, "init vpn fail, error info:" + errString + Log.getTimestamp());
			sendFailedMessage(errorCode, errString);
			break;
		case 1:
			Log.info(TAG, "vpn init success, current vpn status is " + mSFAuth.vpnQueryStatus());
            Log.info(TAG, "VPN\u521d\u59cb\u5316\u6210\u529f,\u5f00\u59cb\u8ba4\u8bc1\u6d41\u7a0b..." + Log.getTimestamp());
            // 更新证书文件
            AuthNativesManager.getInstance().reInitCertPublicKeyFile();
			// Continues with the type chosen by the start method that began this login.
			doVPNAuth(mLoginType);
			break;
		case 3:
			// Passed through notifyStatusChanged, which posts only if the queried status differs
			// from sVpnStatus.
			notifyStatusChanged(ReasonCode.STATUS_USER_LOGOUT.value(), "");
			break;
		case -1:
			Log.info(TAG, "vpn auth fail, error info:" + errString);
			// For a ticket login whose error text contains the ticket-failure string, the stored
			// ticket is cleared so it will not be offered again.
			if (authType == 2048) {
                //检测是否是票据失效
                if(errString.contains(Values.strings.AUTH_TICKET_FAILED)) {
                    clearTicketInfo();
                }
            }
            if(authType == 18){
                // For a forced password change, the message is replaced with the fixed text plus a
                // newline and the core's password policy.
                if(errString.contains(Values.strings.FORCE_CHANGE_PASSWORD_ERROR)) {
                    errString = Values.strings.FORCE_CHANGE_PASSWORD_ERROR + "\n" + mSFAuth.getPasswordPolicy();
                }
            }
            sendFailedMessage(errorCode, errString);
			break;
		case 2:
			// Type 17 ends client auth. Mode 1 reports success at once; mode 2 only logs and waits
			// for the type-100 callback. In both modes the ticket is saved persistently.
			if (17 == authType) {
				Log.info(TAG, "welcome to garsadex sslvpn!");
	            // 客户端认证结束
	            if (1 == mVPNMode) {
	                // 简易模式下认证结束，发送登录成功的同时，通知界面状态已更新
					notifyStatusChanged(ReasonCode.STATUS_LOGIN_SUCCESS.value(), "");
	                sendSuccessMessage();
	            } else {
	                Log.info(TAG, "VPN\u8ba4\u8bc1\u6210\u529f,\u5f00\u59cb\u542f\u52a8L3VPN\u670d\u52a1..." + Log.getTimestamp());
	            }
	            saveTicketInfo(true);
			} else if(100 == authType) {
                // Success for mode 2 is sent only after tunnel probing finishes, not on this
                // callback.
                Log.info(TAG, "L3VPN tunnel OK!" + Log.getTimestamp());
                // 等待tunnel登陆成功后再通知登录成功
                waitForDetectTunnelSuccess();
            }

			// 随机码认证通过后，如果上次登录方式不是用户名密码认证，就回到上次登录类型继续认证
			else if (22 == authType && 1 != mLoginType) {
				doVPNAuth(mLoginType);
			}
			else {
				// Any other step is handed to the caller through onLoginProcess, with details from
				// getAuthMessage. Types other than 2, 6, 18 and 20 carry a null message.
				Log.info(TAG, "auth success, and need next auth, next auth type is " + authType);
				BaseMessage message = getAuthMessage(authType);
				sendProcessMessage(authType, message);
			}
			break;
		case 4:
			Log.info(TAG, "vpn auth cancel.");
			// A cancelled auth is reported with the generic other-error code, ignoring the core's
			// code.
			sendFailedMessage(ErrorCode.SF_ERROR_OTHER_ERROR,
					SFError.getErrorDesc(ErrorCode.SF_ERROR_OTHER_ERROR));
			break;
        case 5:
            Log.info(TAG, "L3VPN startup successful.");
            break;
        case -3:
            Log.info(TAG, "L3VPN failed to start, error:"+errString);
            // L3VPN start failure uses its own fixed code and description; the core's text is only
            // logged.
            sendFailedMessage(ErrorCode.SF_ERROR_START_L3VPN_FAILED,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_START_L3VPN_FAILED));
            break;
        case -5:
            Log.info(TAG, "L3VPN relogin.");
            break;
        default:
            break;
		}
	}

    /**
     * Starts the probe loop on the main thread. The runnable passes itself to each task, so every
     * delayed repost builds and runs a new DetectTunnelOnlineTask on the executor.
     */
    private void waitForDetectTunnelSuccess(){
        final SystemConfiguration sysConfig = SystemConfiguration.getInstance();
        // The host comes from the system configuration's VPN domain, read once here, not from the
        // address passed at login.
        final String vpnHost = sysConfig.getVpnDomain();

        final Handler detectTunnelMainHandler = new Handler(Looper.getMainLooper());
        Runnable detectTunnelRunnable = new Runnable() {
            @Override
            public void run() {
                DetectTunnelOnlineTask task = new DetectTunnelOnlineTask(detectTunnelMainHandler, this);
                task.executeOnExecutor(VPN_AUTH_TASK_EXECUTOR, vpnHost);
            }
        };

        // The first run is posted rather than called directly, so each task is created and
        // executed from the main thread, as AsyncTask expects.
        detectTunnelMainHandler.post(detectTunnelRunnable);
    }

	private void saveTicketInfo(boolean persistentSave){
        Log.info(TAG, "save ticket info");
        // persistentSave is passed straight through. The only shown caller passes true after the
        // main auth step succeeds.
        TicketAuthManager.getInstance().saveTicketInfo(persistentSave);
    }

    private void clearTicketInfo(){
        Log.info(TAG, "clear ticket info");
        TicketAuthManager.getInstance().clearTicketInfo();
    }

	private void notifyStatusChanged(int reasonCode, String resonDes) {
		// The status comes from the core at the time of the call, not from the reason code.
		// Example: core online while sVpnStatus is OFFLINE posts VPNONLINE and stores it, and a
		// repeat call with the same status posts nothing.
		final IConstants.VPNStatus vpnStatus = queryStatus();
		if (vpnStatus != sVpnStatus) {
			Log.debug(TAG, "sVpnStatus:"+sVpnStatus+" vpnStatus:"+vpnStatus+
					" current Threadid: "+android.os.Process.myTid());
			final StatusChangedReason statusChangedReason = new StatusChangedReason();
			statusChangedReason.reasonCode = ReasonCode.valueOf(reasonCode);
			statusChangedReason.reasonDes = resonDes;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					StatusChangeManager.getInstance().notifyStatusListener(vpnStatus, statusChangedReason);
				}
			});
			// sVpnStatus is updated on the calling thread straight away, while listeners hear
			// about the change later on the main thread.
			sVpnStatus = vpnStatus;
			switch (statusChangedReason.reasonCode) {
			// A VPN-info error reason logs out right after the status is posted.
			case STATUS_VPNINFO_ERROR:
				vpnLogout();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Maps the tunnel's own status to the public enum. Statuses without a mapping are ignored
	 * entirely.
	 */
	private void notifyTunnelStatusChanged(VpnStatus status) {
		IConstants.VPNStatus vpnStatus = null;
		switch (status) {
			case VPN_STATUS_CONNECTED:
				vpnStatus = IConstants.VPNStatus.VPNONLINE;
				break;
			case VPN_STATUS_RECONNECTING:
				vpnStatus = IConstants.VPNStatus.VPNRECONNECTED;
				break;
			case VPN_STATUS_DISCONNECTED:
				vpnStatus = IConstants.VPNStatus.VPNOFFLINE;
				break;

			default:
				return;
		}

		// An OFFLINE to RECONNECTED move is dropped without updating sVpnStatus, so a failed login
		// cannot be followed by a reconnect event.
		if(sVpnStatus != vpnStatus){
            //避免业务登陆失败，又重连成功的错误回调
            if(sVpnStatus == IConstants.VPNStatus.VPNOFFLINE && vpnStatus ==
                    IConstants.VPNStatus.VPNRECONNECTED){
                return;
            }
            Log.debug(TAG, "sVpnStatus: "+sVpnStatus+" vpnStatus: "+vpnStatus+
                    " current Threadid: "+android.os.Process.myTid());
            sVpnStatus = vpnStatus;
			final StatusChangedReason statusChangedReason = new StatusChangedReason();
			// Every tunnel-driven change carries the tunnel-reconnected reason, whatever the new
			// status is.
			statusChangedReason.reasonCode = ReasonCode.STATUS_TUNNEL_RECONNECTED;
			statusChangedReason.reasonDes = "";
			// A final copy is needed because vpnStatus is reassigned in the switch, and the
			// anonymous Runnable may capture only effectively final locals.
			final IConstants.VPNStatus finalVpnStatus = vpnStatus;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					StatusChangeManager.getInstance().notifyStatusListener(finalVpnStatus, statusChangedReason);
				}
			});
		}
	}

    /**
     * Builds the details for the next auth step from the core. Types 2, 6, 18 and 20 get a
     * message, and every other type returns null.
     */
    private BaseMessage getAuthMessage(int authType){
        BaseMessage message = null;
        switch (authType){
            case 2:{
                SmsMessage smsMessage = new SmsMessage();
                smsMessage.phoneNum = mSFAuth.getSmsPhoneNum();
                // The countdown string must hold a decimal integer, because Integer.parseInt
                // throws NumberFormatException otherwise.
                smsMessage.countDown = Integer.parseInt(mSFAuth.getSmsCountDown());
                message = smsMessage;
            }
            break;
            case 6:{
                ChallengeMessage challengeMessage = new ChallengeMessage();
                challengeMessage.challengeMsg = mSFAuth.getChallengeMessage();
                message = challengeMessage;
            }
            break;
            case 18:
            case 20: {
                ChangePswMessage changePwdMessage = new ChangePswMessage();
                changePwdMessage.policyMsg = mSFAuth.getPasswordPolicy();
                message = changePwdMessage;
            }
            break;
        }

        return message;
    }

	/**
	 * graohic callback
	 *
	 * @param data
	 */
	@Override
	public void vpnRndCodeCallback(final byte[] data) {
        // Unlike login results, the rand-code image goes to the listener on the thread the core
        // calls from, without posting to the main handler.
        if(mSdkMode == IConstants.SdkMode.BYPASS){
            return;
        }
		RandCodeListener randCodeListener = mRandCodeListener != null ? mRandCodeListener.get() : null;
		if (randCodeListener != null) {
            if (data != null) {
                InputStream is = new ByteArrayInputStream(data);
                // Decodes the raw bytes into a Drawable. Drawable.createFromStream returns null
                // when the bytes cannot be decoded, and that null is passed on unchanged.
                Drawable drawable = Drawable.createFromStream(is, "rand_code");
                randCodeListener.onShowRandCode(drawable);
            } else {
                Log.error(TAG, "Randcode data is empty");
            }
		} else {
			Log.warn(TAG, "RandCodeListener is null");
		}
	}

    /**
     * vpn status callback
     *
     * @param statusChanged 状态变化原因码
     */
    public void statusChangedCallback(int statusChanged) {
        if(mSdkMode == IConstants.SdkMode.BYPASS){
            return;
        }
        // Core status changes go through the same dedup as other status events, with an empty
        // description.
        notifyStatusChanged(statusChanged, "");
    }

    /**
     * 提交vpn认证的认证信息类型
     *
     * @param authType 认证类型
     */
	private void doVPNAuth(final int authType) {
        if(mSdkMode == IConstants.SdkMode.BYPASS){
            return;
        }
		Log.info(TAG, "start certification:" + authType);
		// Twelve types are accepted: 0, 1, 2, 3, 6, 7, 11, 16, 18, 20, 22 and 2048. Any other
		// value fails with the unsupported-type code.
		switch (authType) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 6:
		case 7:
		case 11:
		case 16:
		case 18:
        case 20:
        case 22:
        case 2048:{
                // 随机码以用户名密码认证类型提交
                int loginType = authType == 22 ? 1 : authType;
                if (!mSFAuth.vpnLogin(loginType)) {
                    Log.warn(TAG, "authentication failed.");
                    ErrorCode errorCode = EnumHelperUtil.getByIntegerCode(ErrorCode.class, "value", mSFAuth.vpnGetErrorCode());
                    String errString = mSFAuth.vpnGeterr() == null ? "" : mSFAuth.vpnGeterr();
                    sendFailedMessage(errorCode, errString);
                }
            }
		    break;
		default:
			Log.error(TAG, "incorrect authentication type.");
			sendFailedMessage(ErrorCode.SF_ERROR_AUTH_TYPE_UNSPPORT,
					SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_TYPE_UNSPPORT));
			break;
		}
	}

    /**
     * vpn选路
     */
	private void startVpnLine(final String address){
        // vpn选路
        Log.info(TAG, "\u5f00\u59cb\u9009\u8def..." + Log.getTimestamp());
        // The model is initialised with the application context every time. This needs
        // mApplication set first, which each start method does just before calling here.
        LineSelectionModel.getInstance().init(mApplication.getApplicationContext());
        // The CONNECT task type is the one vpnLogout cancels. Results come back through
        // onSelectLineSuccess or onSelectLineFailed on this object.
        LineSelectionModel.getInstance().postLineSelectTask(address,
                LineSelectionTask.TaskType.CONNECT, this, null);
	}

	@Override
	public void onSelectLineSuccess(final LineResult lineResult,final boolean lineChanged) {
        // A null result or an empty selected URL counts as a failed selection.
        if (lineResult == null || TextUtils.isEmpty(lineResult.selectUrl)) {
            Log.warn(TAG, "select line success,but the address is empty");
            sendFailedMessage(ErrorCode.SF_ERROR_SELECT_LINE_FAILED,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_SELECT_LINE_FAILED));
            return;
        }
        Log.info(TAG, "Select Line Success, url:" + lineResult.selectUrl);
        Log.info(TAG, "\u9009\u8def\u6210\u529f,\u5f00\u59cb\u521d\u59cb\u5316VPN...!" + Log.getTimestamp());
        final LineSelectionModel selectLineModel = LineSelectionModel.getInstance();
        // The selection is saved under the address the caller gave. If the save fails, login stops
        // with the select-line code.
        final boolean saveResult = selectLineModel.saveSelectInfo(mAddress, lineResult);
        if(saveResult){
            // Posted to the main thread, so the wait task is executed from there and its
            // onPostExecute, which starts vpnAddressInit, runs on the main thread after earlier
            // executor work.
            Runnable waitTask = new Runnable() {
                @Override
                public void run() {
                    WaitForLogoutEndTask waitTask = new WaitForLogoutEndTask(lineResult.vpnAddress);
                    waitTask.executeOnExecutor(VPN_AUTH_TASK_EXECUTOR);
                }
            };
            mainHandler.post(waitTask);
        }else{
            Log.info(TAG, "Save select line info failed.");
            sendFailedMessage(ErrorCode.SF_ERROR_SELECT_LINE_FAILED,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_SELECT_LINE_FAILED));
        }
	}

	@Override
	public void onSelectLineFailed(int code) {
		Log.error(TAG, "Select Line Failed:" + code);
        Log.info(TAG, "\u9009\u8def\u5931\u8d25!" + Log.getTimestamp());
		// Each known line-selection error is mapped to a public error code. Unknown codes fall
		// back to the generic select-line failure.
		switch (code) {
		case LineSelectionTask.ErrorCode.NOT_CONN:
			sendFailedMessage(ErrorCode.SF_ERROR_CONNECT_VPN_FAILED, SFError
					.getErrorDesc(ErrorCode.SF_ERROR_CONNECT_VPN_FAILED));
			break;
		case LineSelectionTask.ErrorCode.NAME_RESOLVING_FAILED:
			sendFailedMessage(ErrorCode.SF_ERROR_DOMAN_RESOLVE_FAILED, SFError
					.getErrorDesc(ErrorCode.SF_ERROR_DOMAN_RESOLVE_FAILED));
			break;
		case LineSelectionTask.ErrorCode.ADDR_FORMAT_ERROR:
			sendFailedMessage(ErrorCode.SF_ERROR_ADDRESS_FORMAT, SFError
					.getErrorDesc(ErrorCode.SF_ERROR_ADDRESS_FORMAT));
			break;
		case LineSelectionTask.ErrorCode.URL_EMPTY:
			sendFailedMessage(ErrorCode.SF_ERROR_URL_INVALID,
					SFError.getErrorDesc(ErrorCode.SF_ERROR_URL_INVALID));
			break;
		case LineSelectionTask.ErrorCode.OUT_OF_MEMORY:
			sendFailedMessage(ErrorCode.SF_ERROR_OUT_OF_MEMORY,
					SFError.getErrorDesc(ErrorCode.SF_ERROR_OUT_OF_MEMORY));
			break;
		default:
			sendFailedMessage(ErrorCode.SF_ERROR_SELECT_LINE_FAILED,
					SFError.getErrorDesc(ErrorCode.SF_ERROR_SELECT_LINE_FAILED));
			break;
		}
	}

	/**
	 * 记录VPN地址的主机名和完整地址
	 *
	 * @return the full address string
	 */
	String dealVPNAddress(final URL vpnAddress) {
        // Overwrites both fields on every call. URL.toString keeps the scheme, port and path
        // exactly as the URL holds them.
        mHostStr = vpnAddress.getHost();
        mAddress = vpnAddress.toString();

		return mAddress;
	}

	/**
	 *
	 * 发送登录失败的回调消息
	 * @param errorCode 错误码
	 * @param errorStr 错误信息
	 *
	 */
	private void sendFailedMessage( final ErrorCode errorCode, final String errorStr) {
		// The listener is captured on the calling thread, but mIsCallBacked is checked on the main
		// thread. Example: failure then success posted before either runs means only the failure
		// is delivered.
		final LoginResultListener loginResultListener = mLoginResultListener != null ? mLoginResultListener.get() : null;
		if (loginResultListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
					if(!mIsCallBacked) {
						mIsCallBacked = true;
						loginResultListener.onLoginFailed(errorCode, errorStr);
					}
                }
            });
		} else {
			Log.warn(TAG, "LoginResultListener is null");
		}
	}

	/**
	 *
	 * 发送登录成功的回调消息
	 *
	 */
	private void sendSuccessMessage() {
		Log.info(TAG, "VPN\u542f\u52a8\u6210\u529f,\u6b22\u8fce\u4f7f\u7528!" + Log.getTimestamp());
		// Shares the same guard as the failure path, so a success posted after a failure in the
		// same request is dropped.
		final LoginResultListener loginResultListener = mLoginResultListener != null ? mLoginResultListener.get() : null;
		if (loginResultListener != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if(!mIsCallBacked) {
						mIsCallBacked = true;
						loginResultListener.onLoginSuccess();
					}
				}
			});
		} else {
			Log.warn(TAG, "LoginResultListener is null");
		}
	}

	/**
	 *
	 *  发送消息处理结果的回调
	 * @param nextAuthType 下一个认证的步骤
	 * @param message 授权信息
	 *
	 */
	private void sendProcessMessage( final int nextAuthType,final BaseMessage message) {
		// Also consumes the guard, so the next do*Auth call must clear mIsCallBacked before its
		// result can reach the listener, which each of them does.
		final LoginResultListener loginResultListener = mLoginResultListener != null ? mLoginResultListener.get() : null;
		if (loginResultListener != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if(!mIsCallBacked) {
						mIsCallBacked = true;
						loginResultListener.onLoginProcess(nextAuthType,message);
					}
				}
			});
		} else {
            Log.warn(TAG, "LoginResultListener is null");
		}
	}

	/**
	 * GarsadexAuthManager's setter Add the callback interface ,respond to the
	 * result of certification
	 *
	 * @param loginResultListener
	 *            call back the result to the user
	 * @throws SFException
	 */
    public GarsadexAuthManager setLoginResultListener(LoginResultListener loginResultListener) throws SFException {
		// A null listener throws. A new one replaces the previous one, and because only a weak
		// reference is kept, the caller must hold a strong reference for the whole login.
		if (loginResultListener == null) {
			throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
		}
        mLoginResultListener = new WeakReference<>(loginResultListener);
		return this;
	}

	/**
	 * 设置验证码callback
	 *
	 * @param randCodeListener
	 *            call back the result to the user
	 * @throws SFException
	 */
    public GarsadexAuthManager setRandCodeListener(RandCodeListener randCodeListener) throws SFException {
		// Same rules as the login listener: null throws, and the caller must keep the listener
		// reachable.
		if (randCodeListener == null) {
			throw new SFException(EXCEPTION_RAND_CODE_LISTENER);
		}
        mRandCodeListener = new WeakReference<>(randCodeListener);
		return this;
	}

	/**
	 * set the log level
	 *
	 * @param logLevel refer to {@link IConstants.LogLevel}
	 */
    public GarsadexAuthManager setLogLevel(IConstants.LogLevel logLevel) {
		// Null, INFO and any unlisted level map to Android INFO, while FATAL maps to ASSERT.
		if (logLevel == null) {
            mLogLevel = android.util.Log.INFO;
		} else {
			switch (logLevel) {
			case WARN:
                mLogLevel = android.util.Log.WARN;
				break;
			case ERROR:
                mLogLevel = android.util.Log.ERROR;
				break;
			case FATAL:
                mLogLevel = android.util.Log.ASSERT;
				break;
			default:
                mLogLevel = android.util.Log.INFO;
				break;
			}
		}
		return this;
	}

	/**
	 * 配置设备语言
	 *
	 * @param language 默认为中文
	 */
	public GarsadexAuthManager setDeviceLanguage(IConstants.DeviceLanguage language) {
		// Only ENGLISH selects "en_US". Null and every other value fall back to "zh_CN".
		if (language == null) {
			Log.warn(TAG, "Language param is null.");
			mDefaultLanguage = "zh_CN";
		} else {
			switch (language) {
				case ENGLISH:
					mDefaultLanguage = "en_US";
					break;
				default:
					mDefaultLanguage = "zh_CN";
					break;
			}
		}

		// Switches the SDK's message strings at once. The core receives the language only at the
		// next start method's initCommonParams.
		Values.initStringsLanguage(mDefaultLanguage);
		return this;
	}

	/**
	 *
	 * 设置认证连接超时时间，单位为秒
	 * @param timeOutSecond 认证超时时间, 单位为秒
	 *
	 */
	public GarsadexAuthManager setAuthConnectTimeOut(int timeOutSecond){
		// Zero or negative values restore 30. Example: 0 becomes 30, while 45 is kept.
		if(timeOutSecond <= 0)
			this.mAuthConnectTimeOut = 30;
		else
			this.mAuthConnectTimeOut = timeOutSecond;

		return this;
	}

	/**
	 * 用来添加需要放入L3VPN白名单的应用列表
	 * @param packagesList 应用包名列表
	 *
	 */
	public GarsadexAuthManager addAllowedL3VPNApps(List<String> packagesList){
		AppStore.getInstance().addWhiteAppList(packagesList);
		return this;
	}

	public GarsadexAuthManager disableAutoLogin(){
		// One-way: nothing here turns auto-login back on, and the flag reaches the core only at
		// the next start call.
		mAutoLoginOff = true;
		return this;
	}

	protected int getLogLevel() {
		return this.mLogLevel;
	}

	/**
	 * get the session of the current login
	 *
	 * @return the twfid of the current user, or an empty string
	 */
	public String getSession() {
		// Returns "" both in bypass mode and when the core has no session.
		String session = "";
        if(mSdkMode == IConstants.SdkMode.BYPASS){
            return "";
        }
		session = mSFAuth.getTwfid();
		return session == null ? "" : session;
	}

	/**
	 * public method for VPN module
	 *
	 * @param vpnMode
	 *
	 *  switch the vpn mode
	 */
	public void changeVpnMode(final int vpnMode) {
		// Takes effect only until the next start method, where vpnModeInit recomputes the mode
		// from the enum.
		mVPNMode = vpnMode;
	}

	public int getVpnMode() {
		return mVPNMode;
	}

	public void onActivityResult(final int requestCode, final int resultCode) {
        if(mSdkMode == IConstants.SdkMode.BYPASS){
            return;
        }
		mSFAuth.onActivityResult(requestCode, resultCode);
	}

	/**
	 * public method for VPN module
	 * @return the short message authorization information
	 *  after re-acquiring the SmsCode
	 *
	 */
	public SmsMessage reacquireSmsCode() {
        if(mSdkMode == IConstants.SdkMode.BYPASS){
            // Bypass mode returns an empty SmsMessage rather than null.
            return new SmsMessage();
        }
		// Any nonzero return from the core yields null. Otherwise the refreshed phone number and
		// countdown are read back through getAuthMessage(2).
		int vpnreturn = mSFAuth.vpnRegetSmsCodeBlock();
        if(vpnreturn != 0){
            return null;
        }
		return (SmsMessage)getAuthMessage(2);
	}

	/**
	 * public method for VPN module
	 *
	 */
	public void reacquireRandCode() {
		if(mSdkMode == IConstants.SdkMode.BYPASS){
			return;
		}
		// Only a -1 return is logged as a failure; the method reports nothing back to the caller.
		if (GarsadexAuth.getInstance().vpnGetRndCode() == -1) {
			Log.warn(TAG, "reacquire rand code fail.");
		}
	}

	/**
	 * 添加VPN状态监听
	 * @param statusChangedListener
	 */
	public GarsadexAuthManager addStatusChangedListener(OnStatusChangedListener statusChangedListener) throws SFException {
		// Bypass mode returns before the null check, so a null listener does not throw in that
		// mode.
		if (mSdkMode == IConstants.SdkMode.BYPASS) {
			return this;
		}
		if (statusChangedListener == null) {
			throw new SFException(EXCEPTION_STATUS_CHANGE_LISTENER);
		}
		StatusChangeManager.getInstance().addStatusChangedListener(statusChangedListener);
		return this;
	}


	/**
	 * 移除VPN状态监听
	 * @param statusChangedListener
	 */
	public GarsadexAuthManager removeStatusChangedListener(OnStatusChangedListener statusChangedListener) throws SFException {
		if (mSdkMode == IConstants.SdkMode.BYPASS) {
			return this;
		}
		if (statusChangedListener == null) {
			throw new SFException(EXCEPTION_STATUS_CHANGE_LISTENER);
		}
		StatusChangeManager.getInstance().removeStatusChangedListener(statusChangedListener);
		return this;
	}

	/**
	 * 清楚VPN状态监听
	 * @return
	 */
	public GarsadexAuthManager clearStatusChangedListener() {
		if (mSdkMode == IConstants.SdkMode.BYPASS) {
			return this;
		}
		StatusChangeManager.getInstance().clearStatusChangedListener();
		return this;
	}

	/**
	 * query the vpn status
	 *
	 * @return VPN当前的状态
	 *
	 */
	public IConstants.VPNStatus queryStatus() {
        if(mSdkMode == IConstants.SdkMode.BYPASS){
            return IConstants.VPNStatus.VPNOFFLINE;
        }
		// 12 表示VPN在线
		if(mSFAuth.queryVpnStatus() == 12){
			return IConstants.VPNStatus.VPNONLINE;
		}
		return IConstants.VPNStatus.VPNOFFLINE;
	}

	/**
	 * 修改密码
	 * @param oldPassword 旧密码
	 * @param newPassword 新密码
	 * @return ChangePasswordResult{
	 *     resultStr 错误信息
	 *     isSuccess 是否成功
	 *
	 * }
	 *
	 */
	public ChangePasswordResult changePassword(String oldPassword, String
			newPassword) {
		ChangePasswordResult changePasswordResult = new ChangePasswordResult();
		// In bypass mode the result object is returned with its default field values and nothing
		// is checked.
		if (mSdkMode == IConstants.SdkMode.BYPASS) {
			return changePasswordResult;
		}

		changePasswordResult.isSuccess = false;
		IConstants.VPNStatus vpnStatus = queryStatus();
		// Checks run in order: offline, then a null password, then identical passwords. Each
		// writes its fixed message and returns before the core is called.
		if (vpnStatus == IConstants.VPNStatus.VPNOFFLINE) {
			changePasswordResult.resultStr = Values.strings.CHANGE_PASSWORD_ILLEGAL;
			return changePasswordResult;
		}

		if (null == oldPassword || null == newPassword) {
			changePasswordResult.resultStr = Values.strings.CHANGE_PASSWORD_VALUE_EMPTY;
			return changePasswordResult;
		}

		if (TextUtils.equals(oldPassword, newPassword)) {
			changePasswordResult.resultStr = Values.strings.CHANGE_PASSWORD_NEW_PASSWORD_SAME_AS_OLD;
			return changePasswordResult;
		}

		return mSFAuth.changePassword(oldPassword, newPassword);

	}

	@Override
	public void vpnStatusCallback(VpnStatus status) {
		// Tunnel status from the VPN service goes through the tunnel-specific mapping and dedup.
		notifyTunnelStatusChanged(status);
	}

	public String packLogs(String path ) throws Exception{
		return Log.packLogs(path);//打包日志，返回String日志路径
	}

	public String uploadLogsToGarsadex(String Url ) throws Exception{
		return Log.uploadLogsToGarsadex(Url);
	}

	/**
	 * 探测tunnel状态
	 * @param vpnHost
	 * @return true: online  false: offline
	 */
	public Boolean detectTunnel(String vpnHost) throws MalformedURLException {
		// Applies the same default-scheme rule as vpnAddressInit, then probes by host only, so any
		// port or path in vpnHost is ignored.
		String tmpStr = vpnHost;
		if(!tmpStr.startsWith("https://") && !tmpStr.startsWith("http://"))
			tmpStr = String.format(Locale.getDefault(), "https://%s", vpnHost);
		URL vpnAddressURL = new URL(tmpStr);
		String host = vpnAddressURL.getHost();
		return DTGarsadexTunnelSocket.detectTunnel(host);
	}

	public void startCapture() {
		// The capture goes under a "garsadex" folder in the app's external files directory, which
		// is created when missing.
		String SDPath = GarsadexNbAuth.getInstance().getContext().getExternalFilesDir(null).getAbsolutePath();
		String capPath = SDPath+"/garsadex";
		File path = new File(capPath);
		if (!path.isDirectory()) {
			if(!path.mkdirs()) {
				Log.warn(TAG, "start capture failed! create dir failed! " + path);
				return;
			}
		}
		// The file name is fixed, so every capture targets the same path.
		File capFile = new File(path, "test.pcap");
		Log.info(TAG, "startCapturePacket....s" + " capFile:" + capFile);
		boolean succ = false;
		succ = VpnServiceManager.getInstance().startCapturePacket(capFile.getAbsolutePath(),
				256*1024, 1000000000L, 100*1024*1024, false);
		Log.info(TAG, "startCapturePacket....e" + " running:" + succ);
	}

	public void stopCapture() {
		Log.info(TAG, "stopCapturePacket....s");
		VpnServiceManager.getInstance().stopCapturePacket();
		// The capturing flag is read after the stop call only for the log line.
		boolean c = VpnServiceManager.getInstance().isCapturing();
		Log.info(TAG, "stopCapturePacket....e" + " isCapturing:" + c);
    }
}
