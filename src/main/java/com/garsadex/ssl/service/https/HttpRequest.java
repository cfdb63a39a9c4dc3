/*
 * Wraps a native HTTP(S) request handle in a chainable Java API. The static get and post factories
 * turn the URL and an optional parameter map into a native request, and the private constructor
 * attaches a native weak reference to the new instance. Instance setters check that the request is
 * not closed and then forward their values to the native request by pointer. The data source, data
 * target and certificate verifier setters also keep a native helper pointer next to the Java
 * callback, and the private dispatch methods forward to whichever callback is currently stored.
 * close frees every native object exactly once; after it, each public instance method throws
 * IllegalStateException, and finalize closes instances that were never closed.
 */
package com.garsadex.ssl.service.https;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;

import java.io.Closeable;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * HttpRequest封装了HTTP请求相关的操作，具体请求由底层本地方法完成。</p>
 *
 * <p>
 * 本类部分方法可能抛出异常，此类异常均为{@link SFException}，由底层方法抛出。</p>
 *
 * <p>
 * 实例使用完毕后必须调用{@link #close}释放底层资源。</p>
 */
public final class HttpRequest implements Closeable {

    private static final String TAG = "HttpRequest";
    /**
     * While true, each constructor call captures a Throwable so that finalize can log where a
     * leaked instance was created.
     */
    private static final boolean TRACE_CLOSE = true; //是否记录实例创建时的调用堆栈

    // 传给destroyObjectNative的底层对象类型
    private static final int NATIVE_HTTP_REQUEST = 1;

    private static final int NATIVE_DATA_SOURCE = 2;
    private static final int NATIVE_DATA_TARGET = 3;
    private static final int NATIVE_WEAK_REF = 4;
    private static final int NATIVE_CERT_VERIFY = 5;

    /**
     * Handle of the native request, fixed for the life of the instance and passed to every native
     * setter and getter; freed in close with type NATIVE_HTTP_REQUEST.
     */
    private final long mNativePtr;
    /**
     * Weak global reference to this object, created in the constructor and handed to each native
     * callback registration; it is the first object released in close.
     */
    private long mNativeWeakSelfPtr;
    private boolean mClosed = false;
    /**
     * Creation-site trace, non-null only from construction until close clears it.
     */
    private Throwable mStackTrace;
    private DownloadProgressListener mDownloadProgressListener;
    private DataSource mDataSource;
    /**
     * Native helper paired with mDataSource; stays 0 until a source is set successfully, and is
     * replaced and destroyed whenever setDataSource succeeds.
     */
    private long mNativeDataSourcePtr;
    private DataTarget mDataTarget;
    private long mNativeDataTargetPtr;
    private CertificateVerifier mVerifier;
    private long mNativeCertVerifyPtr;
    private HttpInputStream mInputStream;

    /**
     * 连接超时时间
     */
    public static final int DEFAULT_CONNECT_TIME = 10;
    /**
     * 读写超时时间
     */
    public static final int DEFAULT_READ_WRITE_TIME = 15;

    /**
     * Only reached through get and post, so mNativePtr is always a handle returned by getNative or
     * postNative.
     */
    private HttpRequest(long nativePtr) {
        mClosed = false;
        if (TRACE_CLOSE) {
            mStackTrace = new Throwable();
        }
        // Runs before any setter can be called, so the callback registrations always receive a
        // valid weak self pointer.
        mNativeWeakSelfPtr = createWeakGlobalRefNative(this);
        mNativePtr = nativePtr;
    }

    /**
     * 新建一个HTTP GET请求。
     *
     * @param url HTTP请求URL
     * @return 请求实例
     */
    public static HttpRequest get(String url) {
        return get(url, null);
    }

    /**
     * 新建一个HTTP GET请求。
     *
     * @param url    HTTP请求URL
     * @param params 参数集合，name为参数名称，value为参数值
     * @return 请求实例
     */
    public static HttpRequest get(String url, Map<String, String> params) {
        // TextUtils.isEmpty rejects both null and "", so no native request is created for a
        // missing URL.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url cannot be empty");
        }
        final long nativeRequest;
        // A null map and an empty map both take the else branch and pass null arrays instead of
        // zero-length ones.
        if (params != null && !params.isEmpty()) {
            final String[] names = new String[params.size()];
            final String[] values = new String[params.size()];
            final Set<Map.Entry<String, String>> entries = params.entrySet();
            int i = 0;
            // Names and values are filled at the same index, so the two arrays stay parallel in
            // the map's iteration order; for example {"a":"1","b":null} gives names ["a","b"] and
            // values ["1",""], assuming the map iterates a before b.
            for (Map.Entry<String, String> entry : entries) {
                names[i] = entry.getKey();
                values[i] = entry.getValue();
                // A null value is sent as an empty string, so the native side never receives null
                // in the values array.
                if (values[i] == null) {
                    values[i] = "";
                }
                i++;
            }
            nativeRequest = getNative(url, names, values);
        } else {
            nativeRequest = getNative(url, null, null);
        }
        return new HttpRequest(nativeRequest);
    }

    /**
     * 新建一个HTTP POST请求。
     *
     * @param url HTTP请求URL
     * @return 请求实例
     */
    public static HttpRequest post(String url) {
        return post(url, null);
    }

    /**
     * 新建一个HTTP POST请求。
     *
     * @param url    HTTP请求URL
     * @param params 参数集合，name为参数名称，value为参数值
     * @return 请求实例
     */
    public static HttpRequest post(String url, Map<String, String> params) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url cannot be empty");
        }
        final long nativeRequest;
        // Same conversion as in get: parallel name and value arrays, nulls mapped to "", and null
        // arrays when there are no parameters.
        if (params != null && !params.isEmpty()) {
            final String[] names = new String[params.size()];
            final String[] values = new String[params.size()];
            final Set<Map.Entry<String, String>> entries = params.entrySet();
            int i = 0;
            for (Map.Entry<String, String> entry : entries) {
                names[i] = entry.getKey();
                values[i] = entry.getValue();
                if (values[i] == null) {
                    values[i] = "";
                }
                i++;
            }
            nativeRequest = postNative(url, names, values);
        } else {
            nativeRequest = postNative(url, null, null);
        }
        return new HttpRequest(nativeRequest);
    }

    /**
     * 设置POST请求的消息正文。
     *
     * @param body 消息正文
     * @return 当前请求实例，便于链式调用
     */
    public HttpRequest setPostBody(String body) {
        ensureNotClosed();
        // A null body is sent as an empty body rather than passed to native code.
        if (body == null) {
            body = "";
        }
        setPostBodyNative(mNativePtr, body);
        return this;
    }

    /**
     * 设置POST请求的上传文件。
     *
     * @param fileInfo 文件信息
     * @return 当前请求实例，便于链式调用
     */
    public HttpRequest setPostFile(FileInfo fileInfo) {
        // The null check comes before ensureNotClosed, so a null argument on a closed request
        // reports NullPointerException rather than IllegalStateException.
        checkNotNull(fileInfo, "fileInfo cannot be null");
        ensureNotClosed();
        // Row 0 of the returned table is passed as the file names and row 1 as the field names.
        final String[][] info = fileInfo.toArrays();
        setPostFileNative(mNativePtr, info[0], info[1]);
        return this;
    }

    /**
     * 设置POST请求的消息正文字节数组。
     *
     * @param data 消息正文字节数组
     * @return 当前请求实例，便于链式调用
     */
    public HttpRequest setPostData(byte[] data) {
        checkNotNull(data, "data cannot be null");
        ensureNotClosed();
        setPostDataNative(mNativePtr, data);
        return this;
    }

    /**
     * 设置HTTP数据的数据流输出源。
     *
     * 调用此方法后，底层将通过回调数据源接口获取数据正文。
     *
     * 如果将{@code NULL}设置到当前请求，则停止使用该输入源；否则，启用通过回调读取数据。
     *
     * @param source 数据源实例
     * @return 当前请求实例，便于链式调用
     * @see DataSource
     */
    public HttpRequest setDataSource(DataSource source) {
        ensureNotClosed();
        // The boolean tells the native side whether it is clearing or installing a source; the
        // returned helper pointer is used only after the failure check below.
        final long nativeDataSource = setDataSourceNative(mNativePtr, mNativeWeakSelfPtr, source == null);
        // If registration fails, the method returns before touching any field, so the previous
        // source and its helper pointer stay in force.
        if (source != null && nativeDataSource == 0) {
            Log.error(TAG, "setDataSourceNative failed");
            return this;
        }
        // The new source is stored first and the old helper is destroyed afterwards. Clearing with
        // null still replaces the pointer with whatever the native call returned, which may be 0.
        mDataSource = source;
        if (mNativeDataSourcePtr != 0) {
            destroyObjectNative(mNativeDataSourcePtr, NATIVE_DATA_SOURCE);
        }
        mNativeDataSourcePtr = nativeDataSource;
        return this;
    }

    /**
     * No Java code in this class calls this method. It returns the source's byte count, or -1
     * after logging when no source is set.
     */
    private int dispatchDataSourceOnRead(ByteBuffer destBuffer) throws SFException {
        final DataSource source = mDataSource;
        if (source != null) {
            return source.onRead(destBuffer);
        }
        Log.error(TAG, "DataSource not exist");
        return -1;
    }

    /**
     * Returns the source's declared size, or -1 with an error log when no source is set.
     */
    private int dispatchDataSourceGetSize() {
        final DataSource source = mDataSource;
        if (source != null) {
            return source.getSize();
        }
        Log.error(TAG, "DataSource not exist");
        return -1;
    }

    /**
     * 设置HTTP数据的数据流接收对象。
     *
     * 和数据输入流相对应，调用该接口，接收返回的数据正文数据。消息头通过{@link #getHeaders()}和{@link #getHeaderList()}获得。
     *
     * @param target 数据接收对象实例
     * @return 当前请求实例，便于链式调用
     * @see DataTarget
     */
    public HttpRequest setDataTarget(DataTarget target) {
        ensureNotClosed();
        // Follows the same protocol as setDataSource: register natively, keep the old target on
        // failure, otherwise swap in the new target and destroy the old helper.
        final long nativeDataTarget = setDataTargetNative(mNativePtr, mNativeWeakSelfPtr, target == null);
        if (target != null && nativeDataTarget == 0) {
            Log.error(TAG, "setDataTargetNative failed");
            return this;
        }
        mDataTarget = target;
        if (mNativeDataTargetPtr != 0) {
            destroyObjectNative(mNativeDataTargetPtr, NATIVE_DATA_TARGET);
        }
        mNativeDataTargetPtr = nativeDataTarget;
        return this;
    }

    /**
     * Forwards the reported size to the current target; with no target it only logs, because there
     * is no return value to signal failure.
     */
    private void dispatchDataTargetSetSize(int sourceSize) {
        final DataTarget target = mDataTarget;
        if (target != null) {
            target.setSize(sourceSize);
        } else {
            Log.error(TAG, "DataTarget not exist");
        }
    }

    /**
     * Returns the target's result unchanged, or -1 when no target is set.
     */
    private int dispatchDataTargetOnWrite(ByteBuffer sourceBuffer) throws SFException {
        final DataTarget target = mDataTarget;
        if (target != null) {
            return target.onWrite(sourceBuffer);
        }
        Log.error(TAG, "DataTarget not exist");
        return -1;
    }

    /**
     * Lets the current target discard what it has received so far; with no target it only logs.
     */
    private void dispatchDataTargetReset() {
        final DataTarget target = mDataTarget;
        if (target != null) {
            target.reset();
        } else {
            Log.error(TAG, "DataTarget not exist");
        }
    }

    /**
     * 获取当前请求收到的HTTP消息头。
     *
     * @return HTTP消息头
     * @see #getHeaderList()
     */
    public String getHeaders() throws SFException {
        ensureNotClosed();
        return getHeadersNative(mNativePtr);
    }

    /**
     * 获取当前请求收到的HTTP消息头列表视图。
     *
     * <b>注意：</b>列表值为数组视图，不支持结构修改。
     *
     * @return HTTP消息头列表视图，底层未返回时为空引用
     */
    public Map<String, List<String>> getHeaderList() throws SFException {
        ensureNotClosed();
        final String[][] headerList = getHeaderListNative(mNativePtr);
        // A null table from the native side is passed through as null rather than converted to an
        // empty map.
        if (headerList == null) {
            return null;
        }
        // Each row is [name, value1, value2, ...]. For example
        // [["Set-Cookie","a","b"],["Host","h"]] maps Set-Cookie to [a, b] and Host to [h].
        final Map<String, List<String>> result = new HashMap<>(headerList.length);
        for (String[] paramGroup : headerList) {
            final String paramName = paramGroup[0];
            // The subList is a view over the fixed-size Arrays.asList wrapper, so the values
            // cannot be added or removed. A row holding only a name maps to an empty list.
            final List<String> headerValues = Arrays.asList(paramGroup).subList(1, paramGroup.length);
            // If two rows share a name, the later row replaces the earlier one in the map.
            result.put(paramName, headerValues);
        }
        return result;
    }

    /**
     * 获取当前请求的HTTP数据正文。
     *
     * @return HTTP数据正文
     */
    public String getResponse() throws SFException {
        ensureNotClosed();
        return getResponseNative(mNativePtr);
    }

    /**
     * 获取当前请求已收到的HTTP状态码。
     *
     * @return HTTP状态码
     */
    public long getResponseCode() throws SFException {
        ensureNotClosed();
        return getResponseCodeNative(mNativePtr);
    }

    /**
     * 获取响应数据的数据输入流。
     * @return 流信息
     */
    public InputStream getInputStream() throws SFException {
        ensureNotClosed();
        // The stream is created once and cached, so repeated calls return the same object.
        if (mInputStream != null) {
            return mInputStream;
        }
        final long inputStream = getInputStreamNative(mNativePtr);
        // A 0 handle throws before anything is cached, so a later call tries the native side
        // again.
        if (inputStream == 0) {
            throw new SFException("getInputStreamNative failed");
        }
        mInputStream = new HttpInputStream(inputStream);
        return mInputStream;
    }

    /**
     * 设置客户端证书。
     *
     * 如果HTTPS服务器要求客户端证书认证，需要通过配置此证书以向服务器证明客户端的身份。
     *
     * 证书类型为空时使用CERT_TYPE_BUS。
     *
     * @param certFileName 证书文件路径
     * @param certPassword 证书密钥（密码）
     * @param certType 证书类型
     */
    public HttpRequest setCert(String certFileName, String certPassword, CertType certType) {
        checkNotNull(certFileName, "cert cannot be null");
        ensureNotClosed();
        // A null password is sent as "", and a null type falls back to CERT_TYPE_BUS; the type
        // reaches native code as its intValue().
        if (certPassword == null) {
            certPassword = "";
        }
        if (certType == null) {
            certType = CertType.CERT_TYPE_BUS;
        }
        setCertNative(mNativePtr, certFileName, certPassword, certType.intValue());
        return this;
    }

    /**
     * 获取原始通道的Cookie。
     *
     * @return cookie字符串
     */
    public String getCookies() {
        ensureNotClosed();

        return getCookiesNative(mNativePtr);
    }

    /**
     * 配置原始通道Cookie。
     *
     * @param cookies cookie（多个cookie使用";"隔开）
     */
    public HttpRequest setCookies(String cookies) {
        ensureNotClosed();

        if (cookies == null) {
            cookies = "";
        }
        setCookiesNative(mNativePtr, cookies);
        return this;
    }

    /**
     * 配置原始通道Cookie。
     *
     * @param cookies cookie名值对
     */
    public HttpRequest setCookies(Map<String, String> cookies) {
        ensureNotClosed();

        // Builds name=value pairs separated by ';'. For {"sid":"x","lang":"en"} the loop gives
        // "sid=x;lang=en;" and the deleteCharAt call trims it to "sid=x;lang=en". A null or empty
        // map sends "".
        final StringBuilder cookieValue = new StringBuilder("");
        if (cookies != null && !cookies.isEmpty()) {
            for (Map.Entry<String, String> entry : cookies.entrySet()) {
                cookieValue.append(entry.getKey()).append('=').append(entry.getValue()).append(';');
            }
            // Runs only when at least one pair was appended, so the last character is always the
            // trailing ';'.
            cookieValue.deleteCharAt(cookieValue.length() - 1);
        }
        setCookiesNative(mNativePtr, cookieValue.toString());
        return this;
    }

    /**
     * 是否启用与原始通道HTTP连接的Keep-Alive特性。
     *
     * @param enabled 是否启用
     */
    public HttpRequest setKeepAlive(boolean enabled) {
        ensureNotClosed();
        setKeepAliveNative(mNativePtr, enabled);
        return this;
    }

    /**
     * 与服务端加密连接时的可选算法套件。
     *
     * @param cipherString 算法套件字符串
     */
    public HttpRequest setCipher(String cipherString) {
        ensureNotClosed();

        if (cipherString == null) {
            cipherString = "";
        }
        setCipherNative(mNativePtr, cipherString);
        return this;
    }

    /**
     * 国密算法开关。
     *
     * @param gmVersion 版本号
     */
    public HttpRequest setGMVersion(long gmVersion) {
        ensureNotClosed();

        setGMVersionNative(mNativePtr, gmVersion);
        return this;
    }

    /**
     * 设置请求是否跳转。
     * @param isFollow true表示支持跳转
     * @return 当前请求实例，便于链式调用
     */
    public HttpRequest setFollowRedirects(boolean isFollow) {
        ensureNotClosed();
        setFollowRedirectsNative(mNativePtr, isFollow);
        return this;

    }

    /**
     * 设置连接超时时间。
     *
     * @param timeout 超时时间
     */
    public HttpRequest setConnectTimeout(int timeout) {
        ensureNotClosed();
        setConnectTimeoutNative(mNativePtr, timeout);
        return this;
    }

    /**
     * 设置读超时时间。
     *
     * @param timeout 超时时间
     */
    public HttpRequest setReadTimeout(int timeout) {
        ensureNotClosed();
        setReadTimeoutNative(mNativePtr, timeout);
        return this;
    }

    /**
     * 设置证书验证对象。
     *
     * 设置证书验证对象后，底层验证证书时将会回调验证对象。
     *
     * @param verifier 证书验证对象
     */
    public HttpRequest setCertificateVerifier(final CertificateVerifier verifier) {
        ensureNotClosed();
        // Uses the same register, check and swap sequence as the data source and target setters,
        // with its helper freed as NATIVE_CERT_VERIFY.
        final long nativeCertVerifier = setCertificateVerifierNative(mNativePtr, mNativeWeakSelfPtr,
                verifier == null);
        if (verifier != null && nativeCertVerifier == 0) {
            Log.error(TAG, "setCertificateVerifierNative failed");
            return this;
        }
        mVerifier = verifier;
        if (mNativeCertVerifyPtr != 0) {
            destroyObjectNative(mNativeCertVerifyPtr, NATIVE_CERT_VERIFY);
        }
        mNativeCertVerifyPtr = nativeCertVerifier;
        return this;
    }

    /**
     * Returns the stored verifier's decision for the given session.
     */
    private boolean dispatchCertificateVerifier(final SSLSession sslSession) {
        if (sslSession == null) {
            // A null session is replaced with a freshly constructed SSLSession, so the verifier is
            // never handed null.
            return mVerifier.verify(new SSLSession());
        }
        return mVerifier.verify(sslSession);
    }

    /**
     * 设置HTTP请求头。
     *
     * @param name  请求头名称
     * @param value 请求头值
     */
    public HttpRequest setRequestHeader(String name, String value) {
        checkNotNull(name, "name cannot be null");
        ensureNotClosed();
        if (value == null) {
            value = "";
        }
        setRequestHeaderNative(mNativePtr, name, value);
        return this;
    }

    /**
     * 设置下载进度观察者。
     *
     * 如果将{@code NULL}设置到当前请求，则停止使用本观察者；否则，启用通知功能，通过回调方法获取下载进度。
     *
     * @param listener 下载进度观察者
     * @return 当前请求实例，便于链式调用
     * @see DownloadProgressListener
     */
    public HttpRequest setDownloadProgressListener(DownloadProgressListener listener) {
        ensureNotClosed();
        // Unlike the other callback setters, this one keeps no native helper pointer; the listener
        // field is updated before the native switch is toggled.
        mDownloadProgressListener = listener;
        setDownloadProgressListenerNative(mNativePtr, mNativeWeakSelfPtr, listener == null);
        return this;
    }

    /**
     * Returns the listener's value unchanged, or -1 with an error log when no listener is set.
     */
    private int dispatchProgressUpdated(long total, long current) {
        final DownloadProgressListener listener = mDownloadProgressListener;
        if (listener != null) {
            return listener.onProgressUpdated(total, current);
        }
        Log.error(TAG, "mDownloadProgressListener not exist");
        return -1;
    }

    // 下载进度观察者回调接口
    public interface DownloadProgressListener {
        /**
         * 下载进度更新时回调。
         *
         * @param totalSize     总大小
         * @param downloadSize  当前大小
         * @return 返回值传回底层
         * @see #setDownloadProgressListener
         */
        int onProgressUpdated(long totalSize, long downloadSize);
    }

    // 数据流输入源回调接口
    public interface DataSource {
        /**
         * 获取该数据源提供数据流的大小。
         *
         * @return 数据源大小
         */
        int getSize();

        /**
         * 数据源准备读取数据时回调。
         *
         * @param destBuffer    读取的数据缓冲区
         * @return 返回读取到的数据字节数
         * @throws SFException 读取失败时抛出
         */
        int onRead(ByteBuffer destBuffer) throws SFException;
    }

    // 数据流输出对象回调接口
    public interface DataTarget {

        /**
         * 报告数据源的大小。
         *
         * @param sourceSize    数据源大小
         */
        void setSize(int sourceSize);

        /**
         * 收到数据时回调函数。
         *
         * @param sourceBuffer    收到的数据缓冲区
         * @return 返回值传回底层
         * @throws SFException 写入失败时抛出
         * @see #setDataTarget
         */
        int onWrite(ByteBuffer sourceBuffer) throws SFException;

        /**
         * 请求需要重置时回调函数。
         */
        void reset();
    }

    /**
     * 关闭并销毁实例，释放资源。
     *
     * 必须调用此方法，否则底层对象将得不到释放。
     *
     * @throws SFException
     * @throws IllegalStateException 如果已经关闭，将抛出异常
     */
    @Override
    public void close() throws SFException {
        // A second close is reported as an error instead of freeing the native objects twice.
        if (mClosed) {
            throw new IllegalStateException("invoke method on a closed object");
        }
        // The flag is set before the native releases, so every later method call fails in
        // ensureNotClosed.
        mClosed = true;
        mStackTrace = null;
        // The weak self reference is released first, before the callback helpers and the request
        // handle.
        destroyObjectNative(mNativeWeakSelfPtr, NATIVE_WEAK_REF);
        destroyObjectNative(mNativeDataSourcePtr, NATIVE_DATA_SOURCE);
        destroyObjectNative(mNativeDataTargetPtr, NATIVE_DATA_TARGET);
        destroyObjectNative(mNativePtr, NATIVE_HTTP_REQUEST);
        destroyObjectNative(mNativeCertVerifyPtr, NATIVE_CERT_VERIFY);
    }

    @Override
    protected void finalize() throws Throwable {
        // Only an unclosed instance is closed here, and the warning carries the creation-site
        // trace when TRACE_CLOSE recorded one.
        if (!mClosed) {
            Log.warn(TAG, "HttpRequest instance not closed, create by ", mStackTrace);
            close();
        }
        super.finalize();
    }

    /**
     * Guard used at the start of every public instance method except close, which performs its own
     * check.
     */
    private void ensureNotClosed() {
        if (mClosed) {
            throw new IllegalStateException("invoke method on a closed object");
        }
    }

    private void ensureNotOnMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new NetworkOnMainThreadException();
        }
    }

    /**
     * Throws NullPointerException with the given message; otherwise returns the reference so it
     * can be used inline.
     */
    private static <T> T checkNotNull(T reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
        return reference;
    }

    // 返回的底层对象指针需通过destroyObjectNative释放
    private static native long createWeakGlobalRefNative(Object obj);

    /**
     * The type argument is one of the NATIVE_* constants and identifies which kind of native
     * object the pointer refers to.
     */
    private static native void destroyObjectNative(long nativePtr, int type);

    /**
     * names and values are either both null or parallel arrays of equal length, as built by get.
     */
    private static native long getNative(String url, String[] names, String[] values);

    private static native long postNative(String url, String[] names, String[] values);

    private static native String getHeadersNative(long nativePtr) throws SFException;
    private static native String[][] getHeaderListNative(long nativePtr) throws SFException;
    private static native String getResponseNative(long nativePtr) throws SFException;
    private static native long getResponseCodeNative(long nativePtr) throws SFException;
    private static native long getInputStreamNative(long nativePtr) throws SFException;
    private static native void setPostBodyNative(long nativePtr, String body);
    private static native void setPostFileNative(long nativePtr, String[] fileNames, String[] fieldName);
    private static native void setPostDataNative(long nativePtr, byte[] data);
    /**
     * isNull is true when the caller is clearing the source, and the returned helper pointer must
     * later be released as NATIVE_DATA_SOURCE.
     */
    private static native long setDataSourceNative(long nativePtr, long weakSelf, boolean isNull);
    private static native long setDataTargetNative(long nativePtr, long weakSelf, boolean isNull);
    private static native void setCertNative(long nativePtr, String certFile, String certPassword, int certType);
    private static native String getCookiesNative(long nativePtr);
    private static native void setCookiesNative(long nativePtr, String cookie);
    private static native void setKeepAliveNative(long nativePtr, boolean enabled);
    private static native void setCipherNative(long nativePtr, String cipherString);
    private static native void setGMVersionNative(long nativePtr, long gmVersion);
    private static native void setFollowRedirectsNative(long nativePtr, boolean isFollow);

    private static native void setConnectTimeoutNative(long nativePtr, int timeout);
    private static native void setReadTimeoutNative(long nativePtr, int timeout);

    private static native void setRequestHeaderNative(long nativePtr, String name, String value);
    private static native void setDownloadProgressListenerNative(
        long nativePtr, long weakSelf, boolean isNull
    );

    /**
     * Returns the native verifier helper that setCertificateVerifier stores and that close
     * releases as NATIVE_CERT_VERIFY.
     */
    private static native long setCertificateVerifierNative(long nativePtr, long weakSelf, boolean isNull);
}
