/*
 * Java side of a native authentication layer. Public calls check their arguments, flatten
 * key/value maps into two parallel arrays and pass them to native methods; native code reports
 * results back by calling the dispatch methods, which fan each event out to the registered
 * listeners. The listener list doubles as the lock for the native listener handle, which is
 * created on the first registration and destroyed when the list empties or quit runs.
 * encryptWithRSA reads its key, exponent and flag from SystemConfiguration and hands them to
 * native encryption.
 */
package com.garsadex.ssl.service.auth;

import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.setting.SystemConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

 /**
 *
 * 用户认证功能的JNI接口层管理类。
 *
 */
public final class AuthManager {

    private static final String TAG = "AuthManager";
    public static final String AUTH_URL_KEY = "auth.url.key";
    public static final String AUTH_VERSION_KEY = "auth.version.key";
    public static final String AUTH_MOBILEID_KEY = "auth.mobileid.key";
    public static final String AUTH_TWFID_KEY = "auth.twfid.key";
    public static final String AUTH_TICKET_KEY = "auth.ticket.key";
    /**
     * Created eagerly when the class loads; getInstance always returns this object.
     */
    private static final AuthManager sAuthManager = new AuthManager();
    /**
     * Also used as the lock that guards mNativeListenerPtr, so the list and the native handle
     * change together.
     */
    private List<AuthResultListener> mListener = new ArrayList<>();
    /**
     * Zero means no native listener exists; otherwise it holds the handle returned by
     * nativeCreateGlobalListener.
     */
    private long mNativeListenerPtr = 0;

    /**
     * 返回接口类单例实例。
     * @return 本类单例实例
     */
    public static AuthManager getInstance() {
        return sAuthManager;
    }


    /**
     * Package-private, so code outside this package cannot construct one and must use getInstance.
     */
    AuthManager() {
    }

    /**
     * 初始化认证服务的SDK部分。
     * @param url 服务器地址。不允许为空，以http://或https://开头。
     * @param args 额外参数，可以为空。
     * @return 无
     * @throws IllegalArgumentException
     */
    public void initAuthInfo(String url, Map<String, String> args) {
        // Both checks run before any native call, so a rejected url leaves native state untouched.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url cannot be empty");
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new IllegalArgumentException(
                    "url must start with https:// or http://.");
        }

        // A null or empty map is passed to native code as two null arrays, not as empty arrays.
        if (args == null || args.isEmpty()) {
            nativeInitAuthInfo(url, null, null);
        } else {
            // Keys and values share indexes in the order the map's entrySet iterates; for example
            // {"a":"1","b":"2"} gives keys [a, b] and values [1, 2] if the map yields a first.
            int N = args.size();
            String[] keys = new String[N];
            String[] values = new String[N];

            int i = 0;
            Set<Map.Entry<String, String>> entries = args.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                keys[i] = entry.getKey();
                values[i] = entry.getValue();
                ++i;
            }
            nativeInitAuthInfo(url, keys, values);
        }
    }

    /**
     * 利用默认参数初始化认服务的SDK部分， 仅有 URL无其他参数的情况。
     * @param url 服务器地址。不允许为空，以http://或https://开头。
     * @return 无
     */
    public void initAuthInfo(String url) {
        initAuthInfo(url, null);
    }

    /**
     * 开始认证操作。
     * @param type 认证类型，参考{@link AuthType}
     * @param info 参数信息，为键值对信息（key, value），不能为空。
     * @return 无
     */
    public void startAuth(AuthType type, Map<String, String> info) {
        // Unlike initAuthInfo, an empty map is rejected here because native code needs at least
        // one parameter.
        if (info == null || info.size() == 0) {
            throw new IllegalArgumentException("info cannot be empty, type = " + type);
        }

        int N = info.size();
        String[] keys = new String[N];
        String[] values = new String[N];

        int i = 0;
        Set<Map.Entry<String, String>> entries = info.entrySet();
        for (Map.Entry<String, String> e: entries) {
            keys[i] = e.getKey();
            values[i] = e.getValue();
            i++;
        }

        // The int sent is the AuthType code, for example 8 for AUTH_TYPE_SMS; a false result is
        // logged and turned into an IllegalArgumentException with an empty message.
        boolean ret = nativeStartAuth(type.intValue(), keys, values);
        if (!ret) {
            Log.error(TAG, "start auth failed, invalid argumenst, type =" + type);
            throw new IllegalArgumentException("");
        }
    }

    /**
     * 取消当前正在进行的认证操作。
     * @return 无
     */
    public void cancel() {
        nativeCancel();
    }

    /**
     * 认证服务销毁，相关资源释放。
     * @return 无
     */
    public void quit() {
        // Listeners are dropped and the native handle released under the lock, then nativeQuit
        // runs outside it; after quit a new registerAuthListener creates a fresh native listener.
        synchronized(mListener) {
            mListener.clear();
            if (mNativeListenerPtr != 0) {
                nativeDestroyGlobalListener(mNativeListenerPtr);
                mNativeListenerPtr = 0;
            }
        }

        nativeQuit();
    }

    /**
     * 注册监听器。可以多次注册多个监听器。
     * @param listener 监听器
     */
    public void registerAuthListener(AuthResultListener listener) {
        synchronized (mListener) {
            // Duplicates are detected with equals, so the same listener is never notified twice
            // per event.
            if (mListener.contains(listener)) {
                Log.warn(TAG, "listener:" + listener.toString()
                        + " already register, noting to do.");
            } else {
                mListener.add(listener);
            }

            // The native handle is created even when the listener was a duplicate, as long as none
            // exists yet.
            if (mNativeListenerPtr == 0) {
                mNativeListenerPtr = nativeCreateGlobalListener();
            }
        }
    }

    /**
     * 解注册某一个监听器。
     * @param listener 监听器
     */
    public void unregisterAuthListener(AuthResultListener listener) {
        synchronized (mListener) {
            // Removes the first equal entry; once the list is empty the native listener is
            // released and the handle reset to zero, so the next registration creates a new one.
            mListener.remove(listener);
            if (mListener.size() == 0) {
                nativeDestroyGlobalListener(mNativeListenerPtr);
                mNativeListenerPtr = 0;
            }
        }
    }

    /**
     * 该函数仅用于C++层回调，用于返回最终认证结果。
     * @param currAuth 类型，参考{@link AuthType}
     * @param result 结果，参考{@link AuthResult}
     */
    @SuppressWarnings("unused")
    protected void dispatchAuthSuccess(int currAuth, AuthResult result) {
        // Listener callbacks run while the lock is held, over a copy of the list. Registering or
        // unregistering from inside a callback on another thread will block; on the same thread it
        // takes effect from the next dispatch.
        synchronized (mListener) {
            for (AuthResultListener listener : new ArrayList<>(mListener)) {
                if (listener == null) {
                    continue;
                }

                // An unknown currAuth code makes AuthType.valueOf throw at the first non-null
                // listener, so no listener hears of that event.
                listener.onAuthSuccess(AuthType.valueOf(currAuth), result);
            }
        }
    }

    /**
     * Called from native code when one authentication step is done and another must follow; both
     * codes are converted per listener, so an unknown code throws before any listener runs.
     */
    @SuppressWarnings("unused")
    protected void dispatchShouldNextAuth(int currAuth, int nextAuth) {
        synchronized (mListener) {
            for (AuthResultListener listener : new ArrayList<>(mListener)) {
                if (listener == null) {
                    continue;
                }

                listener.onShouldNextAuth(AuthType.valueOf(currAuth),
                        AuthType.valueOf(nextAuth));
            }
        }
    }

    /**
     * 该函数仅用于C++层回调，其他情况下用户不要调用。
     * 返回认证失败结果。
     * @param currAuth 当前认证类型，参考{@link AuthType}。
     * @param error 错误码。
     * @param notes 认证失败描述。
     */
    @SuppressWarnings("unused")
    protected void dispatchAuthFailed(int currAuth, int error, String notes) {
        // Same copy-and-skip-null loop as the other dispatch methods, passing the native error
        // code and text through unchanged.
        synchronized (mListener) {
            for (AuthResultListener listener : new ArrayList<>(mListener)) {
                if (listener == null) {
                    continue;
                }

                listener.onAuthFailed(AuthType.valueOf(currAuth), error, notes);
            }
        }
    }

    // 认证事件回调，不做处理
    @SuppressWarnings("unused")
    private static void dispatchAuthEvent(int event) {
    }

    /**
     * 更新EFlag与MessageDigest参数。
     * @param aFlag EFlag参数
     * @param msgDigest MessageDigest参数
     */
    public native void nativeUpdateEFlagAndMessageDigest(String aFlag,
            String msgDigest);

    private native boolean nativeInitAuthInfo(String url, String[] keys, String[] values);

    private native boolean nativeStartAuth(int type, String[] keys, String[] values);

    private native long nativeCreateGlobalListener();

    private native void nativeDestroyGlobalListener(long listenerPtr);

    private native void nativeCancel();

    private native String nativeGetTwfid();

    private native void nativeQuit();

    private native String nativeRSAEncryptWithKeyAndExponet(String data,  String eFlag, String key, int exponent);


    /**
     * AuthResult实体类，用于记录最终认证结果数据
     */
    public static class AuthResult {
        /**
         * Filled in by the constructor from native values; fields are public and mutable.
         */
        public AuthType currAuth;  ///< 当前类型，参考{@link AuthType}
        public int error;  ///< 错误码
        public String notes;  ///< 额外说明内容
        public String twfid;
        public String time;
        public int  ticketEnable;
        public int ticketType;
        public int pwdPolicyMask;
        public String aWorkVer;
        public String aWorkStdVer;

        public AuthResult(int currAuth, int error, String notes, String twfid,
                String time, int ticketEnable, int ticketType, int upwdState, String aworkVer, String aWorkStdVer) {
            // Converted with AuthType.valueOf, so an unknown code makes the constructor throw
            // IllegalArgumentException.
            this.currAuth = AuthType.valueOf(currAuth);
            this.error = error;
            this.notes = notes;
            this.twfid = twfid;
            this.time = time;
            this.ticketEnable = ticketEnable;
            this.ticketType = ticketType;
            // The upwdState argument is stored under the name pwdPolicyMask.
            this.pwdPolicyMask = upwdState;
            this.aWorkVer = aworkVer;
            this.aWorkStdVer = aWorkStdVer;
        }

        @Override
        public String toString() {
            // Leaves out currAuth, error, notes and twfid; numbers are formatted with the device's
            // default locale.
            return String.format(Locale.getDefault(),
						    "\nPwdPolicy:%d \nTime:%s \nTicketEnable:%d \nTicketType:%d \naWorkVer:%s \naWorkStdVer:%s",
						    pwdPolicyMask, time, ticketEnable, ticketType, aWorkVer, aWorkStdVer);
        }
    }

    /**
     * 认证结果回调接口类。
     */
    public interface AuthResultListener {
        /**
         * 认证成功回调。
         * @param currType 认证类型，参考{@link AuthType}
         * @param result 认证结果，参考{@link AuthResult}。
         */
        void onAuthSuccess(AuthType currType, AuthResult result);

        /**
         * 认证失败回调。
         * @param currType  认证类型，参考{@link AuthType}。
         * @param error 错误码。
         * @param notes 失败描述。
         */
        void onAuthFailed(AuthType currType, int error, String notes);

        /**
         * 通知应用某项认证已完成，需要进行下一个认证。
         * @param currType 当前认证类型，参考{@link AuthType}
         * @param nextType 下一个认证类型，参考{@link AuthType}
         */
        void onShouldNextAuth(AuthType currType, AuthType nextType);
    }
    
    /**
     *  获取经由RSA加密后的数据
     * @param data ： 待加密数据
     * @return ：  得到的加密后的数据
     */
    public String encryptWithRSA(String data){
    	// If no key is configured the input is returned unchanged rather than encrypted.
    	String key = "";
    	String exp = "";
    	String flag = "";
    	
    	SystemConfiguration conf = SystemConfiguration.getInstance();
    	key = (String) conf.get(2, "RSA_ENCRYPT_KEY", "");
    	exp = (String) conf.get(2, "RSA_ENCRYPT_EXP", "");
    	if(TextUtils.isEmpty(key)){
    		Log.info(TAG, "encrypt key is empty");
    		return data;
    	}
    	
    	flag = SystemConfiguration.getInstance().getConfigEFlag();
    	// The value "close" is sent to native code as an empty flag.
    	if(TextUtils.equals(flag, "close")){
    		Log.info(TAG, "flag is close");
    		flag = "";
    	}
    	// An empty exponent falls back to 65537; a non-numeric one makes Integer.parseInt throw
    	// NumberFormatException.
    	return nativeRSAEncryptWithKeyAndExponet(data, flag, key, TextUtils.isEmpty(exp) ? 65537 : Integer.parseInt(exp));
    }

}
