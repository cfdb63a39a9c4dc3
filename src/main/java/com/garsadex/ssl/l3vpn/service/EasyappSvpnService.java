/*
 * Runs the VPN as a foreground Android VpnService, driven by the singleton VpnServiceManager
 * through the TunnelManager it is given. A start intent that carries both the launch-type and the
 * login-state extras creates the TunnelManager once. That manager is then passed, with the decoded
 * LaunchMode and LoginState, to VpnServiceManager, and revoke and destroy are forwarded the same
 * way. TunnelManager builds the tun interface from a TunConfig: a /32 virtual address, the MTU, a
 * session name, DNS servers, routes and allowed applications. Each establish attempt, retries
 * included, comes after a 2-second wait. RouteUtil splits each inclusive IPv4 range into aligned
 * CIDR blocks of at most /4 and adds them as routes.
 */
package com.garsadex.ssl.l3vpn.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Pair;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.utils.IOUtils;

import java.net.Socket;
import java.util.List;

public class EasyappSvpnService extends VpnService
{

    /**
     * Notification channel for the foreground notification on Android 8.0 and later; onCreate
     * creates it when it is missing.
     */
    private static final String EASYAPP_SVPN__CHANNEL_ID = "vpn_tunnel_notification_channelid";
    /**
     * Notification ID passed to startForeground; it must be non-zero for the service to enter the
     * foreground.
     */
    private static final int EASYAPP_SVPN_SERVICE_ID = 10;
    private static final String TAG = "EasyappSvpnService";
    
    /**
     * Int extras that a start intent must carry for a normal start; LaunchMode.valueOf and
     * LoginState.valueOf map them to those types.
     */
    private static final String LAUNCH_TYPE_KEY = "vpnservice.launch.nettype";
    private static final String LOGIN_STATE_KEY = "vpnservice.launch.loginstate";
    
    /**
     * Set from the VpnServiceManager singleton only on a normal start; the revoke and destroy
     * callbacks later use it.
     */
    private VpnServiceManager mVpnManager;
    /**
     * Created on the first normal start and reused by later ones, so repeated start commands share
     * one tunnel and its descriptor; onDestroy drops it.
     */
    private IManager mTunManager;

    /******************************************Callback******************************************/
    // Callback vpnService manager from vpnService.
    public interface ICallback
    {
        
        /*
         * callback when onStartCommand is called.
         */
        void onServiceStart(IManager tunnel, LaunchMode launchMode, LoginState loginState);
        
        /*
         * callback when onRevoke is called.
         */
        void onServiceRevoke(IManager tunnel);
        
        /*
         * callback when onDestroy is called.
         */
        void onServiceStop();
    }
    
    /******************************************EasyappSvpnService******************************************/
    @Override
    public void onCreate()
    {
        super.onCreate();

        // 兼容8.0，弹出通知栏
        NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8.0 and later a notification needs an existing channel. The channel is
        // therefore created here, and only when it does not exist yet, before the channel-bound
        // builder below uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&  // 8.0
                notifyManager.getNotificationChannel(EASYAPP_SVPN__CHANNEL_ID) == null)
        {
            Log.info(TAG, "onCreate create channel:" + EASYAPP_SVPN__CHANNEL_ID);
            NotificationChannel channel = new NotificationChannel(EASYAPP_SVPN__CHANNEL_ID, // channel id
                                                                  "Tunnel vpn notification",
                                                                  NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(true);
            notifyManager.createNotificationChannel(channel);
        }
        
        Notification.Builder builder = null;
        // 兼容8.0，弹出通知栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            builder = new Notification.Builder(this, EASYAPP_SVPN__CHANNEL_ID);
        }
        else
        {
            builder = new Notification.Builder(this);
        }
        
        Log.info(TAG, "onCreate startForeground");
        // Runs in onCreate, so the service is already in the foreground, showing the notification
        // built here, before any onStartCommand is handled.
        startForeground(EASYAPP_SVPN_SERVICE_ID, builder.build());
        
        Log.info(TAG, "VpnService onCreate.");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        Log.info("EasyappSvpnService", "VpnService onStartCommand, EasyappSvpnService start." + Log.getTimestamp());

        // normal start
        if (intent != null && intent.hasExtra(LAUNCH_TYPE_KEY) && intent.hasExtra(LOGIN_STATE_KEY))
        {
            // A normal start needs both extras; the manager singleton is fetched again on each
            // such start.
            mVpnManager = VpnServiceManager.getInstance();
            if (mTunManager == null)
            {
                mTunManager = new TunnelManager(this);
            }

            // The start is forwarded only when the manager reports itself initialised. Otherwise
            // the fields are still set, but the manager is not told.
            if (mVpnManager.isInit())
            {
                mVpnManager.onServiceStart(mTunManager, getLaunchMode(intent), getLoginState(intent));
            }
        }
        else // vpnservice is unexpectedly pulled up
        {
            Log.info("EasyappSvpnService", "VpnService onStartCommand, EasyappSvpnService start. intent is null");
            // A start without the extras, such as a null intent, keeps the service running only
            // when an earlier normal start set both fields; otherwise the service stops itself.
            if (mVpnManager == null || mTunManager == null)
            {
                Log.error("EasyappSvpnService", "EasyAppVpnService is pulled up error! VpnManager or TunnelManager is null!");
                stopSelf();
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke()
    {
        super.onRevoke();
        Log.info("EasyappSvpnService", "VpnService onRevoke, EasyappSvpnService permission already revoke.");
        // onRevoke is called when the VPN permission is withdrawn, for example when another VPN
        // app takes over; the manager receives the current tunnel manager.
        mVpnManager.onServiceRevoke(mTunManager);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.info("EasyappSvpnService", "VpnService onDestroy, EasyappSvpnService stop.");
        // mVpnManager is still null when no normal start happened, and then the stop callback is
        // skipped.
        if (mVpnManager != null)
        {
            mVpnManager.onServiceStop();
        }
        mTunManager = null;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            stopForeground(true);
        }
        else
        {
            stopSelf();
        }
    }

    private LaunchMode getLaunchMode(Intent intent) {
        // A missing extra would read as -1 before mapping. Both helpers are reached only after
        // hasExtra has confirmed both keys.
        return LaunchMode.valueOf(
                intent.getIntExtra(LAUNCH_TYPE_KEY, -1));
    }

    private LoginState getLoginState(Intent intent) {
        return LoginState.valueOf(
                intent.getIntExtra(LOGIN_STATE_KEY, -1));
    }

    /******************************************TunnelManager******************************************/
    // Manager tunnel of VpnService.
    public interface IManager
    {
        
        /*
         * open tunnel of VpnService.
         */
        ParcelFileDescriptor openTunnel(TunConfig tunconfig);
        
        /*
         * close tunnel of VpnService.
         */
        void closeTunnel();
        
        /*
         * VPN protect for socket created by EasyappSvpnService.
         */
        boolean protect(int socket);
        
        /*
         * VPN protect for socket created by EasyappSvpnService.
         */
        boolean protect(Socket socket);
        
        /*
         * stop VpnService.
         */
        void stopVpnService();
    }

    /**
     * Owns the tun descriptor of one VpnService and does the Builder work for VpnServiceManager,
     * keeping the descriptor in a plain field without locking.
     */
    public static final class TunnelManager implements IManager
    {
        /**
         * Count of failed establish attempts for the current openTunnel call. It is reset to 0
         * there and allows at most 5 retries, so one open makes at most six attempts.
         */
        int retryEstablishTunnel = 0;

        public TunnelManager(VpnService vpnService)
        {
            mService = vpnService;
            mDescriptor = null;
        }

        @Override
        public ParcelFileDescriptor openTunnel(TunConfig config)
        {
            Log.info("EasyappSvpnService", "openTunnel begin..." + Log.getTimestamp());
            // A null or invalid config throws before the old tunnel is touched, so the previous
            // descriptor stays open in that case.
            if (config == null || !config.isValid())
            {
                throw new IllegalArgumentException(" config is " + config);
            }
            
            // 在重新调用vpn openTunnel前，先关闭旧的通道
            closeTunnel();

            // The old tunnel is already closed here, so if every attempt fails, no tunnel remains;
            // the retry counter starts fresh for this open.
            retryEstablishTunnel = 0;
            compatOpenTunnel(config);

            // mDescriptor is null when every attempt threw or establish returned null. The manager
            // is then sent VPN_STATUS_DISCONNECTED with the second argument 32, and null is
            // returned to the caller.
            if (null == mDescriptor)
            {
                VpnServiceManager vpnServiceManager = VpnServiceManager.getInstance();
                vpnServiceManager.dispatchVpnStatusChangedEvent(VpnStatus.VPN_STATUS_DISCONNECTED.intValue(),
                        32);
            }
            Log.info("EasyappSvpnService", "openTunnel end..." + Log.getTimestamp());
            return mDescriptor;
        }

        private void compatOpenTunnel(TunConfig config)
        {
            // Wait before establishing the tunnel
            try
            {
                // Every attempt, retries included, first sleeps 2 s on the calling thread, so six
                // failed attempts block for at least 12 s; an interrupt only cuts the wait short
                // and is logged.
                Thread.sleep(2000);
            }
            catch (InterruptedException e) // NOSONAR
            {
                Log.error("EasyappSvpnService", "closeTunnel and openTunnel", e);
            }

            try
            {
                // A new Builder from the owning service on each attempt keeps the settings of a
                // failed attempt out of the next one.
                Builder builder = mService.new Builder();
                setupConfig(builder, config);
                // establish returns null without throwing when the app is not prepared for VPN or
                // the permission was revoked. That case is not retried here; it reaches the null
                // check in openTunnel.
                mDescriptor = builder.establish();
                Log.debug("EasyappSvpnService", "openTunnel , config is " + config.toString());
            }
            catch (Exception e) // NOSONAR
            {
                Log.error("EasyappSvpnService", "openTunnel failed, config is " + config.toString(), e);
                // Any exception, including one from setupConfig, triggers a recursive retry while
                // fewer than 5 retries have been made. The sixth failure leaves mDescriptor null,
                // as closeTunnel left it.
                if (retryEstablishTunnel < 5) // retry establishing up to 5 times
                {
                    ++retryEstablishTunnel;
                    compatOpenTunnel(config);
                }
            }
        }
        
        @Override
        public void stopVpnService() {
            if(mService != null) {
                mService.stopSelf();
            }
        }

        @Override
        public boolean protect(int socket)
        {
            // protect exempts the socket from the VPN, so its traffic uses the underlying network
            // instead of looping back through the tunnel; it returns false when the socket could
            // not be protected.
            return mService.protect(socket);
        }

        @Override
        public boolean protect(Socket socket)
        {
            return mService.protect(socket);
        }

        @Override
        public void closeTunnel()
        {
            // Runs at the start of every openTunnel, so it must accept a null descriptor. The
            // descriptor is closed first; detachFd on the closed object then throws
            // IllegalStateException, which is caught and only logged.
            IOUtils.closeQuietly(mDescriptor);
            if (mDescriptor != null)
            {
                try
                {
                    mDescriptor.detachFd();
                }
                catch (IllegalStateException e)
                {
                    Log.info("EasyappSvpnService", "closeTunnel:" + e.getMessage());
                }
            }
            // Clearing the field lets openTunnel's null check and later close calls see that no
            // tunnel is open.
            mDescriptor = null;
            Log.info("EasyappSvpnService", "opt_l3vpn_close_tunnel");
        }
        
        /**
         * Applies the config in order: the virtual IP as a single /32 address, the MTU, the
         * session name, the DNS servers with their routes, then the allowed applications. An
         * exception from addAddress or setMtu is not caught here and counts as a failed attempt in
         * compatOpenTunnel.
         */
        private void setupConfig(Builder builder, TunConfig config)
        {
            // virIp
            builder.addAddress(config.virIp, 32);
            
            // mtu
            builder.setMtu(config.mtu);
            
            // description
            builder.setSession(config.description);
            
            // route
            addRoutes(builder, config);
            
            // add white list
            addAllowedApplications(builder, config);
        }
        
        private void addRoutes(Builder builder, TunConfig config)
        {
            // RouteUtil wraps this attempt's builder, so every DNS route and range route lands on
            // the same interface.
            RouteUtil route = new RouteUtil(builder);

            // An invalid address skips only its own entry.
            List<String> dnsServer = config.dnsServer;
            if (dnsServer != null)
            {
                int dnsSize = dnsServer.size();
                for (int j = 0; j < dnsSize; ++j)
                {
                    try
                    {
                        if (!TextUtils.equals(dnsServer.get(j), "0.0.0.0"))
                        {
                            // Each DNS server also gets a single-host route, so queries to it go
                            // through the tunnel. addDnsRoute logs its own failures, while an
                            // address that addRoute rejects throws IllegalArgumentException, which
                            // is caught below.
                            route.addDnsRoute(dnsServer.get(j));
                            route.addRoute(dnsServer.get(j));
                        }
                    }
                    catch (IllegalArgumentException e)
                    {
                        Log.error("EasyappSvpnService", "setupConfig failed, invalid host.");
                        e.printStackTrace();
                    }
                }
            }

            List<Pair<String, String>> routes = config.routes;
            // A null route list is treated as empty; each Pair holds an inclusive start and end
            // address that is handed to RouteUtil.
            for (int i = 0; routes != null && i < routes.size(); ++i)
            {
                Pair<String, String> routeItem = routes.get(i);
                try
                {
                    route.addRoute(routeItem.first, routeItem.second);
                }
                catch (IllegalArgumentException e)
                {
                    Log.error("EasyappSvpnService", "setupConfig failed, invalid host.");
                    e.printStackTrace();
                }
            }
        }
        
        private void addAllowedApplications(Builder builder, TunConfig config)
        {
            // addAllowedApplication exists only from API 21, so older versions skip the allowed
            // list.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                Log.error("EasyappSvpnService", "addallowedApplication is not support,for android version is lowwer than 5.0 ");
                return;
            }
    
            List<String> whitelistApps = config.whiteList;

            // With no allowed application added, the VpnService.Builder default applies and the
            // traffic of every app goes through the tunnel.
            if (whitelistApps == null || whitelistApps.size() == 0)
            {
                Log.error("EasyappSvpnService", "whitelistApps is empty!");
                return;
            }

            int appSize = whitelistApps.size();
            for (int j = 0; j < appSize; ++j)
            {
                String packagename = whitelistApps.get(j);
                // A package that is not installed is skipped; the entries after it are still added.
                try
                {
                    // Once any package has been allowed, only the listed packages use the VPN.
                    builder.addAllowedApplication(packagename);
                    Log.info("EasyappSvpnService", ("add whitelistApp: " + packagename));
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    Log.error("EasyappSvpnService", "addAllowedApplications failed, invalid host.");
                    e.printStackTrace();
                }
            }
        }
        
        private void addDisAllowedApplications(Builder builder, TunConfig config)
        {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                Log.error("EasyappSvpnService", "adddisallowedApplication is not support,for android version is lowwer than 5.0 ");
                return;
            }
            
            try
            {
                List<String> blacklistApps = config.blackList;
                if (blacklistApps == null)
                {
                    Log.error("EasyappSvpnService", "blackListApps is null!!");
                    return;
                }
                
                int appSize = blacklistApps.size();
                for (int j = 0; j < appSize; ++j)
                {
                    String packagename = blacklistApps.get(j);
                    builder.addDisallowedApplication(packagename);
                    Log.info("EasyappSvpnService", (" add blacklistApp: " + packagename));
                }
                
            }
            catch (PackageManager.NameNotFoundException e)
            {
                Log.error("EasyappSvpnService", "addDisAllowedApplications failed, invalid host.");
                e.printStackTrace();
            }
        }
        
        /**
         * Service whose Builder and protect calls this manager uses; it is set once in the
         * constructor.
         */
        private VpnService mService;
        /**
         * Current tun descriptor; null before the first successful open and after closeTunnel.
         */
        private ParcelFileDescriptor mDescriptor;
    }

    /**
     * Splits an inclusive IPv4 range into aligned CIDR blocks and adds each one as a route on a
     * single VpnService.Builder.
     */
    private static class RouteUtil
    {
        private static final String TAG = "RouteUtil";
        /**
         * Compared against the results of IPRcManager.ipToLong; if either end matches it, the
         * range is rejected.
         */
        private static final int INVALID_HOST = -100;
        /**
         * Block sizes from 2^0 to 2^28. Entry i pairs with prefix length SUBNETMASK_LEN[i] = 32 -
         * i, so index 8 is 256 addresses as a /24, and the largest block is a /4.
         */
        private static final long SUBNETMASK[] = {
                                        0x00000001, 0x00000002, 0x00000004, 0x00000008, 0x00000010, 0x00000020, 0x00000040,
                                        0x00000080, 0x00000100, 0x00000200, 0x00000400, 0x00000800, 0x00001000, 0x00002000,
                                        0x00004000, 0x00008000, 0x00010000, 0x00020000, 0x00040000, 0x00080000, 0x00100000,
                                        0x00200000, 0x00400000, 0x00800000, 0x01000000, 0x02000000, 0x04000000, 0x08000000,
                                        0x10000000
        };
        private static final int SUBNETMASK_LEN[] = {
                                        32, 31, 30, 29, 28, 27, 26,
                                        25, 24, 23, 22, 21, 20, 19,
                                        18, 17, 16, 15, 14, 13, 12,
                                        11, 10, 9, 8, 7, 6, 5,
                                        4
        };
        
        public RouteUtil(Builder builder)
        {
            mBuilder = builder;
        }
        
        public void addRoute(String host) throws IllegalArgumentException
        {
            // A single address becomes a one-address range and therefore a /32 route.
            addRoute(host, host);
        }
        
        public void addDnsRoute(String host)
        {
            // A DNS address the builder refuses is logged and swallowed, so it does not stop the
            // routes from being added.
            try
            {
                mBuilder.addDnsServer(host);
            }
            catch (Exception e)
            {
                Log.error(RouteUtil.TAG, "add Dns Server failed, address is " + host);
            }
        }

        public void addRoute(String startIp, String endIp) throws IllegalArgumentException
        {
            long start = IPRcManager.ipToLong(startIp);
            long end = IPRcManager.ipToLong(endIp);
            
            // A reversed range, with start above end, is rejected with the same
            // IllegalArgumentException that callers catch per entry.
            if (start == INVALID_HOST || end == INVALID_HOST || start > end)
            {
                throw new IllegalArgumentException("Invalid host, start = " + start + ",end = " + end);
            }
            addRoute(start, end, mBuilder);
        }
        
        private void addRoute(long start, long end, Builder builder)
        {
            long gap, host = start;
            int subnetIndex = 0, count = 0;
            
            if (end == -1)
            {
                --end;
            }
            
            // gap always equals end - host + 1, the number of addresses still to cover. It is at
            // least 1 while the loop runs, so the one-address block always fits and every pass
            // makes progress.
            for (gap = end - start +1; host <= end;)
            {
                // An odd address can only start a one-address block, so it gets a /32 route.
                if (host % 2 == 1) // host为单数的处理逻辑
                {
                    String route = IPRcManager.makeIpStr(host);
                    try
                    {
                        Log.debug(TAG, "add route,host: " + route + ", subnetmask: " + 32);
                        builder.addRoute(route, 32);
                    }
                    catch (IllegalArgumentException e)
                    {
                        Log.error(TAG, "add route failed, invalid argument, host = " + route);
                    }
                    ++host;
                    --gap;
                }
                else // host为双数的处理逻辑
                {
                    for (count = SUBNETMASK.length - 1; count >= 0; count--)
                    {
                        if ((host % SUBNETMASK[count]) == 0 && (SUBNETMASK[count] <= gap))
                        {
                            // 当host低位为指定子网掩码的0, 且剩余地址数不小于该子网大小时， 按照子网掩码建立路由
                            String route = IPRcManager.makeIpStr(host);
                            try
                            {
                                subnetIndex = count;
                                Log.debug(TAG, "add route,host: " + route + ", subnetmask: " + SUBNETMASK_LEN[count]);
                                builder.addRoute(route, SUBNETMASK_LEN[count]);
                            }
                            catch (IllegalArgumentException e)
                            {
                                Log.error(TAG, "add route failed, invalid host = " + route + ",submasklen = "
                                        + SUBNETMASK_LEN[count]);
                            }
                            
                            // The host advances past the block even when addRoute rejected it, so
                            // a failed route never stalls the loop.
                            host += SUBNETMASK[subnetIndex];
                            gap -= SUBNETMASK[subnetIndex];
                            break;
                        }
                    }
                }
            }
            
        }
        
        /**
         * Builder of the TunnelManager attempt that created this RouteUtil.
         */
        private Builder mBuilder;
    }
}
