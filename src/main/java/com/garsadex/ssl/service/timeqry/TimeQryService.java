/*
 * Keeps a VPN session alive by sending periodic query packets over a raw TCP socket to the VPN
 * host. startThread reads the host and port from the configuration, stops any earlier worker and
 * starts a TimeQryTask. The task connects and performs a handshake, then mainWork loops: it packs
 * a query carrying the current twfid, sends it, reads a header-plus-body reply, acts on its ack
 * type, and waits on a shared lock between rounds. Screen broadcasts, VPN status callbacks and
 * session updates change the wait length or a turbo counter and notify the lock so a waiting round
 * can end early. Status changes meant for the UI are posted to a handler on the main looper.
 */
package com.garsadex.ssl.service.timeqry;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.common.ReasonCode;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.l3vpn.service.IVpnStatusChangedListener;
import com.garsadex.ssl.l3vpn.service.L3vpnController;
import com.garsadex.ssl.l3vpn.service.LoginState;
import com.garsadex.ssl.l3vpn.service.VpnServiceManager;
import com.garsadex.ssl.l3vpn.service.VpnStatus;
import com.garsadex.ssl.service.https.SFException;
import com.garsadex.ssl.service.setting.GlobalSettingUtils;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;
import com.garsadex.ssl.service.utils.network.HttpConnect;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 定时向服务器发送保活报文
 */
public class TimeQryService extends Service implements IVpnStatusChangedListener {
	/**
	 * Broadcast action handled by mReStartTimeQryReceiver, which stops the worker at once and
	 * schedules startThread 500 ms later on the handler.
	 */
	public final static String ACTION_RESTART_TIMEQRY = "com.garsadex.action.ACTION_RESTART_TIMEQRY";
    /** 默认的查询间隔 */
    private static final long QUERY_INTERVAL_DEFAULT = 1000L;
    /** 默认的查询次数 */
    private static final int QUERY_TIMES_DEFAULT = 10;

    /** turbo模式下的查询间隔 */
    private static final long QUERY_INTERVAL_TURBO_MODE = 4000L;

    /** 息屏时，定时查询模式的间隔 */
    private static final long QUERY_INTERVAL_SCREEN_OFF = 10000L;
    /** 息屏时，定时查询模式的次数 */
    private static final int QUERY_TIMES_SCREEN_OFF = 3;

    /** vpn重连时，turbo模式保持次数 */
    private static final int VPN_DISCONNECTED_TURBO_TIMES = 5;

    /** 初始的保活超时时间 */
    private static final long TIME_QUERY_TIME = 5 * 60 * 1000L;
    /**
     * Used three ways: as the pause between failed connection attempts, as the socket connect
     * timeout, and as the read timeout both recv methods set, all 8000 ms.
     */
    private static final long RECONNECT_INTERVAL_DEFAULT = 8000L;

    private static final String TAG = "TimeQryService";

    /**
     * Path appended to the global host, followed by the old twfid and a fixed allocateVip
     * parameter, to log out a session the server has replaced.
     */
    private static final String URL_SESSION_CHANGE = "/por/timequery.csp?msg=logout&oldsessid=";

    /**
     * Codes handled by MyHandler; the worker posts START_FAILED when no host is configured and
     * SHUTDOWN when the server sends a shutdown ack.
     */
    private static final int MSG_RESTART_TIMEQRY_THREAD = 1;
    private static final int MSG_RDB_TIME_CHANGED = 2;
    private static final int MSG_UPDATE_LOGIN_ONLINE = 3;
    private static final int MSG_UPDATE_LOGIN_OFFLINE = 4;
    public final static int MSG_TIMEQRY_START_FAILED = 6;
    public final static int MSG_TIMEQRY_SHUTDOWN = 7;

    private int mSslPort = 443;
    private String mIpAddr = "";
    private final IBinder mBinder = new TimeQryBinder();
    /**
     * Absolute wall-clock deadline in milliseconds, set to now plus five minutes when a task
     * starts and moved forward by the server's timeout on each query ack; atomic because the
     * worker writes it while other threads may read it.
     */
    private final AtomicLong mTimeoutTime = new AtomicLong();
    private TimeQryTask mTimeQryTask;

    /**
     * 中断的次数
     */
    private int mInterruptedTimes = 0;
    /**
     * 总计时间
     */
    private long mTotalTime = 0;
    /**
     * 保活链接建立时间
     */
    private long mStartTime = 0;
    /**
     * mTimes counts rounds on the current connection and is reset after each successful connect;
     * mErrCount counts consecutive failed connects and is reset on success and in startThread.
     */
    private long mTimes = 0;
    private long mErrCount = 0;
    /**
     * Starts true and is cleared by onCreate, onStart and startThread, then set again by
     * onDestroy; both worker loops stop when it is true, so it is volatile for the worker to see
     * changes.
     */
    private volatile boolean mIsLogedOut = true;
    private volatile boolean mIsUpdate = false;
    /**
     * Identity of the current worker: both loops compare Thread.currentThread() with it, so a
     * thread that stopThread has nulled out or replaced leaves its loops.
     */
    private volatile Thread mTimeQryThread = null;
    /**
     * Turbo counter read by shouldTurbo, where any value above zero means "query soon".
     * setTurboMode sets it to 1 or 0, a reconnecting VPN sets 5, and each successful send/recv
     * decrements it, so it can fall below zero, which still counts as off.
     */
    private volatile int mTurboTimes = 1;
    /**
     * Single monitor for the connect-retry wait, the between-round waits, stop() and
     * setTurboTimes; a notify on it ends whichever wait the worker is in.
     */
    private final Object mLock = new Object();
    /**
     * Last usable interface address seen by shouldTurbo; empty until the first scan finds one.
     */
    private String mPreIp = "";

    /**
     * mainWork pauses up to mQueryTimes waits of mQueryInterval between queries when not in turbo:
     * the defaults give 10 × 1000 ms ≈ 10 s, and screen off gives 3 × 10000 ms ≈ 30 s.
     */
    private long mQueryInterval = QUERY_INTERVAL_DEFAULT;
    private int mQueryTimes = QUERY_TIMES_DEFAULT;

    /**
     * Bound to the main looper so status updates posted from the worker thread run on the main
     * thread.
     */
    private MyHandler mHandler = new MyHandler(Looper.getMainLooper(), this);

    /**
     * Holds the service only weakly so queued messages do not keep a destroyed service alive. Only
     * the restart case needs the service; the other cases call singletons directly.
     */
    private static class MyHandler extends Handler {
        private WeakReference<TimeQryService> mRef;

        public MyHandler(Looper looper, TimeQryService service) {
            super(looper);
            mRef = new WeakReference<TimeQryService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TimeQryService service = mRef.get();
            switch (msg.what) {
                case MSG_RESTART_TIMEQRY_THREAD:
                    // If the service has already been collected, the delayed restart is dropped.
                    if (service !=null){
                        service.startThread();
                    }
                    break;
                case MSG_UPDATE_LOGIN_ONLINE:
                    GarsadexAuthForward.getInstance().setL3vpnLocalStatus(12);
                    L3vpnController.getInstance().updateVpnServiceState(LoginState.LOGIN_STATE_ONLINE);
                    break;
                case MSG_UPDATE_LOGIN_OFFLINE:
                    GarsadexAuthForward.getInstance().setL3vpnLocalStatus(13);
                    L3vpnController.getInstance().updateVpnServiceState(LoginState.LOGIN_STATE_OFFLINE);
                    break;
                case MSG_TIMEQRY_START_FAILED:
                    GarsadexAuthForward.getInstance().setL3vpnLocalStatus(13);
                    L3vpnController.getInstance().sendStatusChangedMessage(ReasonCode.STATUS_VPNINFO_ERROR.value());
                    break;
                // The steps run in this order: set the local status, report the shutdown reason,
                // then let the controller respond to the shutdown.
                case MSG_TIMEQRY_SHUTDOWN:
                    Log.info("TimeQry", "receive shutdown command");
                    GarsadexAuthForward.getInstance().setL3vpnLocalStatus(13);
                    L3vpnController.getInstance().sendStatusChangedMessage(ReasonCode.STATUS_SERVICE_SHUTDOWN.value());
                    L3vpnController.getInstance().respondShutdown();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returned from onBind so a bound client can get the service instance and call startThread,
     * stopThread or setUpdatePattern on it directly.
     */
    public class TimeQryBinder extends Binder {
        public TimeQryService getService() {
            return TimeQryService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.info("TimeQry", "onBind TimeQuery service.");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.info("TimeQry", "onUnbind TimeQuery service");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.info("TimeQry", "onRebind TimeQuery service");
    }

    /**
     * Not synchronized. mainWork reads mQueryInterval and mQueryTimes once at the start of each
     * pause, so a change takes effect on the next round, not during a wait already under way.
     */
    private void updateQueryFrequency(long interval, int times) {
        mQueryInterval = interval;
        mQueryTimes = times;
    }

    /**
     * Only sets up listeners and clears the logout flag. The worker does not start until
     * startThread is called through the binder or by the restart broadcast, and onDestroy undoes
     * each registration.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mIsLogedOut = false;
        Log.info("TimeQry", "onCreate TimeQuery service");
        registerTurboReceiver();
        registerVpnStatusChanged();
        registerRestartTimeQry();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY; // 系统杀掉进程后，不再会自动重启
    }

    /**
     * Sets the logout flag first so both loops see it, then drops the listeners, then interrupts
     * and wakes the worker through stopThread.
     */
    @Override
    public void onDestroy() {
        Log.info("TimeQry", "onDestroy TimeQuery service");
        mIsLogedOut = true;
        unRegisterTurboReceiver();
        unRegisterVpnStatusChanged();
        unRegisterRestartTimeQry();
        stopThread();
        super.onDestroy();
    }

    /**
     * Screen on restores the default pace and sets turbo, which also notifies the lock so a query
     * goes out promptly. Screen off only slows the pace and wakes nothing, so it applies from the
     * next round.
     */
    private BroadcastReceiver mTurboReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                updateQueryFrequency(QUERY_INTERVAL_DEFAULT, QUERY_TIMES_DEFAULT);
                setTurboMode(true);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                updateQueryFrequency(QUERY_INTERVAL_SCREEN_OFF, QUERY_TIMES_SCREEN_OFF);
            }
        }
    };

    /**
     * 注册亮屏/息屏广播监听
     */
    private void registerTurboReceiver() {
        // Screen on/off broadcasts are delivered only to receivers registered at runtime, so this
        // is done in onCreate and not declared statically.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mTurboReceiver, filter);
    }

    /**
     * 取消亮屏/息屏广播监听
     */
    private void unRegisterTurboReceiver() {
        unregisterReceiver(mTurboReceiver);
    }

    /**
     * 注册vpn状态变化监听
     */
    private void registerVpnStatusChanged() {
        // Registers this service so status changes arrive through onVpnStatusChanged;
        // unRegisterVpnStatusChanged removes it in onDestroy.
        VpnServiceManager manager = VpnServiceManager.getInstance();
        manager.registerListener(this);
    }

    private void unRegisterVpnStatusChanged() {
        VpnServiceManager manager = VpnServiceManager.getInstance();
        manager.unregisterListener(this);
    }

    @Override
    public void onPermissionRevoke() {

    }

    /**
     * vpn状态变化监听
     *
     * @param status 新状态
     * @param reason 改变原因
     */
    @Override
    public void onVpnStatusChanged(VpnStatus status, int reason) {
        // When connected, turbo is switched off. When reconnecting, turbo is kept for the next
        // five successful rounds, and the lock is notified so any current wait ends.
        switch (status) {
            case VPN_STATUS_CONNECTED:
                setTurboMode(false);
                break;
            case VPN_STATUS_RECONNECTING:
                setTurboTimes(VPN_DISCONNECTED_TURBO_TIMES);
                break;
            default:
                break;
        }
    }

    /**
     * 控制响应更新session的频率
     */
    public void setUpdatePattern(boolean isUpdate) {
        // When true, every third round on a connection (mTimes 3, 6, 9, …) sends type 1 instead of
        // the default type 3.
        mIsUpdate = isUpdate;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // 提前将登出标志置0，避免新线程检测到登出标志后自动退出
        mIsLogedOut = false;
    }

    /**
     * Synchronized with stopThread so two concurrent starts cannot leave two workers. If there is
     * no VpnInfo or host, it posts START_FAILED and returns before stopThread, so any worker
     * already running keeps going.
     */
    public synchronized void startThread() {
        SystemConfiguration.VpnInfo vpnInfo = SystemConfiguration.getInstance().getVpnInfo();
        if (vpnInfo == null || TextUtils.isEmpty(vpnInfo.getHost())) {
            // 找不到Ip，此时直接退出
            Log.warn("TimeQry", "can out find service VpnInfo or ip address is empty, logout");
            mHandler.sendEmptyMessage(MSG_TIMEQRY_START_FAILED);
            return;
        }

        mIpAddr = vpnInfo.getHost();
        mSslPort = vpnInfo.getPort();
        // This twfid is used only to name the thread; the handshake and the queries each read the
        // twfid again.
        final String twfID = (String)SettingManager.getInstance().get("twfid.twfid");
        Log.info("TimeQry", String.format(Locale.getDefault(), "onStart TimeQuery service,ip:%s,port:%d", mIpAddr, mSslPort));

        // Stops the earlier worker before mTimeQryTask and mTimeQryThread are overwritten, because
        // stopThread needs the old task to signal it.
        stopThread();
        Log.info("TimeQry", "TimeQuery start");
        // mainWork sends type 1 once whenever it finds this value at 0 and then restores 1;
        // starting at 1 means the first query uses type 3 unless other code sets 0.
        SettingManager.getInstance().setGlobalValue("timeqry_update", 1);
        mErrCount = 0;
        mIsLogedOut = false;

        mTimeQryTask = new TimeQryTask();
        mTimeQryThread = new Thread(mTimeQryTask, String.format("TimeQry [%s]", getShortTwfId(twfID)));
        mTimeQryThread.start();
        Log.info("TimeQry", "TimeQryThread Started :" + mTimeQryThread.getId() + "TimeQryThread Name:" + mTimeQryThread.getName());
    }

    /**
     * Acts only if the worker is alive. It nulls mTimeQryThread before interrupting so the
     * identity checks fail, then stop() sets the task's flag and notifies the lock to end a retry
     * or round wait. If the thread has already ended, mTimeQryTask is left as it is.
     */
    public synchronized void stopThread() {
        if (mTimeQryThread != null && mTimeQryThread.isAlive() ) {
            Log.info("TimeQry", "interrupt TimeQuery thread");
            Thread temp = mTimeQryThread;
            mTimeQryThread = null;
            if (temp != null) {
                temp.interrupt();
            }
            mTimeQryTask.stop();
            mTimeQryTask = null;
        }
    }

    /**
     * The interrupt flag belongs to each task, so stopping an old task leaves a task started later
     * unaffected.
     */
    private class TimeQryTask implements Runnable {
        private volatile boolean mIsInterrupt = false;

        @Override
        public void run() {
            runTimeQry();
        }

        /**
         * Sets the flag before notifying so the woken worker sees it at its next check.
         */
        public void stop() {
            mIsInterrupt = true;
            synchronized (mLock) {
                mLock.notify();
            }
        }

        private void runTimeQry() {
            Log.debug("TimeQry", " time query thread started.");
            Thread thisThread = Thread.currentThread();
            mTimeoutTime.set(System.currentTimeMillis() + TIME_QUERY_TIME);
            // Four exit conditions: logged out, replaced by another thread, interrupted, or
            // stopped through the task flag. When they fail here, the code below reaches stopSelf.
            while (!mIsLogedOut && thisThread == mTimeQryThread && !thisThread.isInterrupted() && !mIsInterrupt) {
                /**
                 * 连接服务器
                 */
                Socket socket = connectToServer();
                if (socket == null) {
                    // 连接不上，8秒后重试
                    Log.info("TimeQry", "connectToServer failed.");
                    // Checked before the retry wait so a stopped task returns at once instead of
                    // pausing 8 s.
                    if (mIsInterrupt) {
                        Log.warn("TimeQry", "Thread is interrupt, will exit.");
                        return;
                    }
                    ++mErrCount;
                    try {
                        synchronized (mLock) {
                            // The wait can end early through stop() or setTurboTimes. Catching
                            // InterruptedException clears the thread's interrupt flag, so the exit
                            // then relies on the identity and task-flag checks, which stopThread
                            // updates.
                            mLock.wait(RECONNECT_INTERVAL_DEFAULT);
                        }
                    } catch (InterruptedException e) {
                    }
                    continue;
                }

                // 连接服务器成功
                mErrCount = 0;
                mTimes = 0;
                try {
                    // If mainWork returns normally (empty twfid, a handler refusal, or a send/recv
                    // failure), the socket is closed and the loop reconnects. TimeQryException is
                    // thrown only when mainWork's own loop condition fails.
                    mainWork(socket);
                } catch (TimeQryException e) {
                    // A stopped task returns here without reaching stopSelf; otherwise the outer
                    // loop re-checks its conditions.
                    if (!mIsInterrupt) {
                        Log.info("TimeQry", " time query main work return, time out or logout!", e);
                    } else {
                        Log.warn("TimeQry", "Thread is interrupt");
                        return;
                    }
                } finally {
                    // Closes the socket on every outcome of mainWork before any reconnect.
                    closeSocketQuietly(socket);
                }
            }
            Log.debug("TimeQry", " time query thread stopped.");
            stopSelf();
        }

    }

    /**
     * 获取客户端启动到目前为止的时间，不包括中断的时间
     */
    public long getDuration() {
        // Connected time without gaps: mTotalTime holds closed spans. While connected, the open
        // span since mStartTime is added. For example, 60 s accumulated and a connection made 20 s
        // ago gives 80 s. After a failure, only mTotalTime is returned.
        if (mInterruptedTimes >= 1) {
            return mTotalTime;
        } else if (mStartTime > 0)// 判断保活是否发起
        {
            return mTotalTime + (System.currentTimeMillis() - mStartTime);
        } else {
            return mTotalTime;
        }
    }

    /**
     * true gives one turbo round and wakes the waiting worker; false clears the counter without
     * waking anything.
     */
    public void setTurboMode(boolean onoff) {
        setTurboTimes(onoff ? 1 : 0);
    }

    /**
     * Notifies only for a positive count, because waking a worker that would not query early has
     * no effect.
     */
    private void setTurboTimes(int times) {
        synchronized (mLock) {
            mTurboTimes = times;
            if (mTurboTimes > 0) {
                synchronized (mLock) {
                    mLock.notifyAll();
                }
            }
        }
    }

    /**
     * 连接服务器 handShakeWithService 在成功连接8秒内未握手成功即断开连接
     */
    private Socket connectToServer() {
        // Bounded by the 8000 ms connect timeout and by the read timeout recv sets during the
        // handshake. mStartTime is recorded only after the handshake succeeds, so getDuration
        // counts from a usable connection.
        Log.info("TimeQry", "try to connect %s:%d", mIpAddr, mSslPort);
        Socket socket = null;
        try {
            socket = new Socket();
            InetSocketAddress sockAddr = new InetSocketAddress(mIpAddr, mSslPort);
            socket.connect(sockAddr, (int) RECONNECT_INTERVAL_DEFAULT);
            if (handShakeWithService(socket)) {
                mStartTime = System.currentTimeMillis();
                Log.info("TimeQry", "connect vpn success, %s:%d", mIpAddr, mSslPort);
                return socket;
            }
            closeSocketQuietly(socket);
        } catch (Exception ex) {
            closeSocketQuietly(socket);
            Log.warn("TimeQry", "fail to connect [%s:%d], connect again later.", mIpAddr, mSslPort, ex);
        }
        return null;
    }

    /**
     * One loop pass is one round: choose a type, pack, send, receive, let handleServerMsg act,
     * then pause. A normal return asks the caller to reconnect; the exception at the end means the
     * loop condition failed.
     */
    private void mainWork(Socket socket) throws TimeQryException {
        ClientMessage cliMsg = new ClientMessage();
        ServerMessage servMsg = new ServerMessage();
        Thread thisThread = Thread.currentThread();
        byte[] qryReq;
        while (!mIsLogedOut && !thisThread.isInterrupted() && thisThread == mTimeQryThread) {
            ++mTimes;
            SettingManager manager = SettingManager.getInstance();
            String twfID = GlobalSettingUtils.getTwfid();
            Integer upd = (Integer) manager.getGlobalValue("timeqry_update");

            // Type 3 is the default. With mIsUpdate set and mTimes at 1, 2, 3, the types are 3, 3,
            // 1. A stored timeqry_update of 0 forces a single type 1 regardless.
            int type = 3;
            if (mIsUpdate && mTimes % 3 == 0) {
                type = 1;// 如果mIsupdata为true，那么3次有一次去更新
            }
            if ((upd != null) && (upd == 0)) {
                type = 1;
                manager.setGlobalValue("timeqry_update", 1);
            }
            // Returns normally, so the caller closes the socket and the outer loop reconnects at
            // once.
            if(TextUtils.isEmpty(twfID)){
                Log.error(TAG, "TimeQryMainWork ERROR! Twfid is empty!");
                return;
            }
            // The timestamp is whole seconds cast to int, and the twfid is encoded with the
            // platform default charset.
            qryReq = cliMsg.pack(type, (int) (System.currentTimeMillis() / 1000), twfID.getBytes());
            try {
                send(socket, qryReq);
                recv(socket, servMsg);
                // 成功，准备下次中断需要的参数
                if (mInterruptedTimes > 0) {
                    // 强制更新开始时间，统计中断后的正常时间
                    mStartTime = System.currentTimeMillis();
                }
                // Each successful exchange uses up one turbo round.
                mTurboTimes--;
                // Zero marks the link as healthy for getDuration, and the success path above uses
                // it to restart timing after a failure.
                mInterruptedTimes = 0;
            } catch (TimeQryException e) {
                // 报文异常，需要断线重连
                ++mInterruptedTimes;
                // Closes the open span before the reconnect: a link timed from 1000 ms that fails
                // at 31000 ms adds 30000 ms. The generic catch below does the same bookkeeping for
                // socket errors and timeouts.
                if (mStartTime > 0) {
                    mTotalTime += (System.currentTimeMillis() - mStartTime);
                }
                // 连接断开，清0
                mStartTime = 0;
                Log.warn("TimeQry", " data package Exception, reconnect.", e);
                return;
            } catch (Exception e) {
                // 异常，需要断线重连
                Log.debug("TimeQry", "fail to send or recv", e);
                ++mInterruptedTimes;
                Log.info("TimeQry", "connect interrupt, timer:" + mInterruptedTimes);
                if (mStartTime > 0) {
                    mTotalTime += (System.currentTimeMillis() - mStartTime);
                }
                // 连接断开，清0
                mStartTime = 0;
                Log.warn("TimeQry", " interrupt time over max time, reconnect.");
                return;
            }

            try {
                // A false result, such as a non-positive timeout or a shutdown ack, returns so the
                // outer loop reconnects.
                if (!handleServerMsg(socket, servMsg)) {
                    return;
                }
            } catch (TimeQryException e1) {
                Log.warn("TimeQry", "Check msg head failed,reconnect.", e1);
                return;
            }

            // After a session change or connect ack there is no pause, so the next query goes out
            // at once.
            if (TQProtocol.AckMessageType.ACK_NEWSESSION.intValue() != servMsg.getType()
                    && TQProtocol.AckMessageType.ACK_CONNEC.intValue() != servMsg.getType()) {
                try {
                    boolean lostBefore = false;
                    // Fixed for the whole pause: 4000 ms in turbo, otherwise the current
                    // mQueryInterval.
                    final long queryInterval = shouldTurbo() ? QUERY_INTERVAL_TURBO_MODE : mQueryInterval;
                    // Up to mQueryTimes waits. After each wait, shouldTurbo is checked again, and
                    // a positive counter or a changed address ends the pause early. In turbo, this
                    // gives one 4000 ms wait and then a query.
                    for (int cnt = mQueryTimes; cnt > 0; --cnt) {
                        synchronized (mLock) {
                            mLock.wait(queryInterval);
                        }
                        if (lostBefore || shouldTurbo()) {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    Log.warn("TimeQry", "Thread InterruptedException.");
                    return;
                }
            }
        }
        // 退出连接，抛出登出异常，不需要断线重连
        throw new TimeQryException("Time out exception!");
    }

    /**
     * The address scan runs only when the counter is not positive. If the scan throws, mPreIp
     * keeps its old value and the result is false.
     */
    private boolean shouldTurbo() {
        /*
         * turbo发送保活
         * 1、mTurboTimes大于0，强制打开turbo开关
         * 2、检测网络ip的变化
         * 		(1)、当前无网络获取不到ip或者和之前一样，则不改变结果
         * 		(2)、和之前保存的ip地址不一样，立即发包
         */
        boolean bRet = false;
        if (mTurboTimes > 0) {
            bRet = true;
        }
        if (!bRet) {
            String nowIp = "";
            try {
                // Both loops stop as soon as a usable address is found, so only the first one, in
                // enumeration order, is compared.
                for (Enumeration<NetworkInterface> enumIntf = NetworkInterface.getNetworkInterfaces(); "".equals(nowIp) && enumIntf.hasMoreElements(); ) {
                    NetworkInterface netIntf = enumIntf.nextElement();
                    if ("tun0".equals(netIntf.getName())
                            || "lo".equals(netIntf.getName())
                            || !netIntf.isUp()) {
                        continue;
                    }
                    for (Enumeration<InetAddress> enumIpAddr = netIntf.getInetAddresses(); "".equals(nowIp) && enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                            nowIp = inetAddress.getHostAddress().toString();
                            // A change counts only when both addresses are non-empty, so going
                            // from no address to an address does not trigger a query.
                            if (!"".equals(nowIp) && !"".equals(mPreIp) && !mPreIp.equals(nowIp)) {
                                Log.debug("TimeQry", "preIp=" + mPreIp + " nowIp=" + nowIp);
                                bRet = true;
                            }
                        }
                    }
                }
                // Overwritten on every scan, including with an empty string when no usable address
                // is found.
                mPreIp = nowIp;
            } catch (Exception ex) {
            }
        }
        return bRet;
    }

    /**
     * The order matters: send the handshake request with the twfid, read a fixed-size server
     * header, send the client ack, then exchange a packed type 4 request and pass the reply to
     * handleServerMsg. Any exception, including one from a missing twfid, closes the socket and
     * yields false.
     */
    private boolean handShakeWithService(Socket socket) {
        try {
            byte[] recv_einfo = TQProtocol.fetchServerFixHeaderV3();
            final String twfid = (String)SettingManager.getInstance().get("twfid.twfid");
            Log.info("TimeQryService", "handShakeWithService twfId:" + getShortTwfId(twfid));
            send(socket, TQProtocol.fetchHandshakeReqV3(twfid.getBytes()));
            // Reads exactly as many bytes as the header buffer holds.
            recv(socket, recv_einfo);
            send(socket, TQProtocol.fetchClientAckV3());

            ServerMessage servMsg = new ServerMessage();
            ClientMessage cliMsg = new ClientMessage();
            byte conReq[] = cliMsg.pack(4, (int) (System.currentTimeMillis() / 1000), twfid.getBytes());
            send(socket, conReq);
            recv(socket, servMsg);
            if (!handleServerMsg(socket, servMsg)) {
                return false;
            }
        } catch (Exception e) {
            try {
                socket.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Log.warn("TimeQry", "failed to exception.", e);
            return false;
        }
        return true;
    }

    /**
     * Writes the whole array and flushes so the packet is not held in a buffer.
     */
    private static void send(Socket socket, byte[] arr) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(arr);
        out.flush();
    }

    /**
     * Loops until the buffer is full, because one read may return fewer bytes. End of stream
     * becomes an IOException, and a read that exceeds the 8 s timeout throws
     * SocketTimeoutException, which is also an IOException.
     */
    private static int recv(Socket socket, byte[] buff) throws IOException, TimeQryException {
        if (buff == null) {
            throw new TimeQryException("Parameter invalid!");
        }
        socket.setSoTimeout((int) RECONNECT_INTERVAL_DEFAULT);
        final int length = buff.length;
        for (int total = 0, ret = 0; total < length; total += ret) {
            ret = socket.getInputStream().read(buff, total, length - total);
            if (ret == -1) {
                throw new IOException("Socket is closed!");
            }
        }
        return length;
    }

    /**
     * Reads HEAD_LEN bytes into the array from msg.toArray(), validates the head, then reads the
     * body length given in the header. Returns the head length plus the body length.
     */
    private static int recv(Socket socket, ServerMessage msg) throws IOException, TimeQryException {
        socket.setSoTimeout((int) RECONNECT_INTERVAL_DEFAULT);
        final int headLenth = TQProtocol.HEAD_LEN;
        byte[] arr = msg.toArray();
        for (int total = 0, ret = 0; total < headLenth; total += ret) {
            ret = socket.getInputStream().read(arr, total, headLenth - total);
            if (ret == -1) {
                throw new IOException("Socket is closed!");
            }
        }
        if (!msg.checkHead()) {
            throw new TimeQryException("Time query invalid packet!");
        }

        // 报文长度位于头部偏移56处，占4字节
        int msgLen = FormatTransfer.hBytesToInt(arr, TQProtocol.OFFSET_BODY_LEN, 4);
        // Rejects a length that is negative or larger than the space left after the head, so the
        // body read cannot run past the array.
        if (msgLen < 0 || msgLen > arr.length - headLenth) {
            throw new TimeQryException("Time query invalid packet length!");
        }
        if (msgLen != 0) {
            socket.setSoTimeout((int) RECONNECT_INTERVAL_DEFAULT);
            for (int total = 0, ret = 0; total < msgLen; total += ret) {
                ret = socket.getInputStream().read(arr, total + headLenth, msgLen - total);
                if (ret == -1) {
                    throw new IOException("Socket is closed!");
                }
            }
        }
        return msgLen + headLenth;
    }

    /**
     * 依据返回的报错类型决定客户端是否重新连接
     *
     * @param socket
     * @param servMsg
     * @return true表示继续，否则返回
     * @throws TimeQryException
     */
    private boolean handleServerMsg(Socket socket, ServerMessage servMsg) throws TimeQryException {
        // handshake replies reach this point without the head check in recv(Socket,
        // ServerMessage), so the head is checked here as well.
        if (!servMsg.checkHead()) {
            throw new TimeQryException("Check msg head failed!");
        }
        TQProtocol.AckMessageType type = TQProtocol.AckMessageType.valueOf(servMsg.getType());
        Log.info("TimeQry", "Get ack message type:" + type.name());
        switch (type) {
            case ACK_CONNEC:
                Log.info("TimeQry", "connect server success, serv = %s:%d", mIpAddr, mSslPort);
                break;
            case ACK_QUERY_EXT:
            case ACK_QUERY: {
                int time = servMsg.getAckTimeout();
                if (time <= 0) {
                    Log.warn("TimeQry", "time not right, time is %d.", time);
                    return false;
                }
                long curTime = System.currentTimeMillis();
                // Multiplying by a long keeps large second counts from overflowing int. A 300 s
                // ack at time T sets the deadline to T + 300000 ms.
                mTimeoutTime.set(time * 1000L + curTime);
                Log.info("TimeQry", "update time to %d, now is %d, ack timeout is %d.",
                        mTimeoutTime.get(), curTime, time);
                break;
            }
            case ACK_UPDATE:
                Log.debug("TimeQry", " update time ok.");
                break;
            case ACK_NEWSESSION:
                Log.info("TimeQry", " update session.");
                updateSession(servMsg);
                break;
            case ACK_SHUTDOWN: // 服务端要求关闭，客户端退出
                Log.info("TimeQry", "recv a shutdown command.");
                // The shutdown is reported on the main thread; returning false makes mainWork
                // return normally to the outer loop.
                mHandler.sendEmptyMessage(MSG_TIMEQRY_SHUTDOWN);
                return false;
            default:
                Log.warn("TimeQry", "unkown type = %s.", type);
                break;
        }
        return true;
    }

    /**
     * 尝试注销旧session，成功后提交新session
     *
     * @param servMsg
     */
    private void updateSession(ServerMessage servMsg) {
        SettingManager manager = SettingManager.getInstance();
        //保存老的session
        String oldTwfid = GlobalSettingUtils.getTwfid();
        String newTwfid = servMsg.getSession();
        Log.info("TimeQry", "try update session from %s -> %s", getShortTwfId(oldTwfid), getShortTwfId(newTwfid));

        //通知UI进入updating状态
        mHandler.sendEmptyMessage(MSG_UPDATE_LOGIN_OFFLINE);

        // 把老的session注销
        String baseurl = (String)manager.getGlobalValue("global_host");
        if (!logoutOldSession(baseurl, oldTwfid, newTwfid)) {
            Log.warn("TimeQry", "logout old session failed, try query again");
            setTurboMode(true); // 尽快重新查询
            return;
        } else {
            // Commits only if the value under twfid.twfid still equals the old twfid read at the
            // start, so a session stored meanwhile is not overwritten.
            if(TextUtils.equals(oldTwfid, (CharSequence)manager.get("twfid.twfid"))){
                //更新新的session
                Log.info("TimeQry", "logout out session finished, commit new session");
                HttpConnect httpConn = new HttpConnect();
                // The new twfid is set as both cookies for the base URL, then stored, then passed
                // to the auth-forward singleton.
                httpConn.setCookie(baseurl, "TWFID", newTwfid);
                httpConn.setCookie(baseurl, "MOBILETWFID", newTwfid);
                GlobalSettingUtils.updateTwfid(newTwfid);
                GarsadexAuthForward.getInstance().nSetTwfid(newTwfid);
            }else{
                Log.warn("TimeQry", "session updated by other people during logging out old session");
            }
            //通知退出updating状态
            mHandler.sendEmptyMessage(MSG_UPDATE_LOGIN_ONLINE);
        }
    }

    /**
     * POSTs the logout with cookies that already carry the new twfid, using the configured cipher
     * suite and GM mode. Only the exact body "logout=done" counts as success. Any other reply
     * resets the cookies and returns false; an SFException returns false without that reset.
     */
    private boolean logoutOldSession(String baseurl, String oldTwfid, String newTwfid) {
        String url = baseurl + URL_SESSION_CHANGE + oldTwfid + "&allocateVip=1";
        SystemConfiguration conf = SystemConfiguration.getInstance();
        String cipherSuite = conf.getAuthCipher();
        long gmVersion = conf.getGMMode();
        HttpConnect httpConnect = new HttpConnect();
        httpConnect.setCookie(baseurl, "TWFID", newTwfid);
        httpConnect.setCookie(baseurl, "MOBILETWFID", newTwfid);
        try {
            String response = httpConnect.requestStringWithURL(url, null, "POST", cipherSuite, gmVersion);
            if (TextUtils.equals(response, "logout=done")) {
                return true;
            }
            HttpConnect.initializeCookies();
            Log.warn("TimeQry", "logout old session get unexpected response: " + response);
        } catch (SFException e1) {
            Log.error("TimeQry", "logout old session failed", e1);
        }
        return false;
    }

    /**
     * 重启timeqry广播接收器
     */
    private BroadcastReceiver mReStartTimeQryReceiver = new BroadcastReceiver() {
        // The stop happens on the broadcast thread at once. The 500 ms later restart runs on the
        // main handler, and startThread then reads the host and port again.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (ACTION_RESTART_TIMEQRY.equals(intent.getAction())) {
                    Log.info("TimeQry", "prepare restart Timeqry.");
                    stopThread();
                    mHandler.sendEmptyMessageDelayed(MSG_RESTART_TIMEQRY_THREAD, 500);
                }
            }
        }

    };

    private void registerRestartTimeQry() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_RESTART_TIMEQRY);
        registerReceiver(mReStartTimeQryReceiver, intentFilter);
    }

    private void unRegisterRestartTimeQry() {
        unregisterReceiver(mReStartTimeQryReceiver);
    }

    /**
     * Null-safe and ignores close errors, so it can run in finally blocks and catch paths.
     */
    private static void closeSocketQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                //do nothing
            }
        }
    }

    /**
     * Log form of a twfid: "null" or "empty" for those cases, otherwise the first eight
     * characters.
     */
    private static String getShortTwfId(String twfId) {
        if (twfId == null) {
            return "null";
        }
        if (twfId.length() == 0) {
            return "empty";
        }
        return twfId.substring(0, 8);
    }
}
