/*
 * Drives each test through step or login: clear results, make one SDK call, then await the first
 * callback. await is a polling loop that idles the main looper, starts EasyappSvpnService whenever
 * the SDK has asked for it, and fails after 30 seconds. Work queued on VPN_AUTH_TASK_EXECUTOR is
 * flushed by drain. Status changes are kept as names in statuses and next-step messages in
 * messages, for checks on order and content. tearDown logs out if the tunnel is still up, then
 * closes the listening socket and every accepted connection.
 */
package com.garsadex.ssl;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.common.ErrorCode;
import com.garsadex.ssl.l3vpn.service.EasyappSvpnService;
import com.garsadex.ssl.l3vpn.service.VpnServiceManager;
import com.garsadex.ssl.service.netmonitor.NetworkMonitor;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.timeqry.TimeQryService;
import com.obvarix.hongshanwater.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import svpnservice.ShadowGarsadexAuth;
import svpnservice.ShadowVpnServiceBuilder;

/**
 * The SDK's jobs through GarsadexAuthManager as an app calls it, against a gateway listening on
 * 127.0.0.1 (the stand-in gateway behind the native calls answers for it). The test plays the
 * system's part: the user has granted the VPN consent, TimeQryService binds, and EasyappSvpnService
 * starts when the SDK asks.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {
    private static final IConstants.VPNMode L3VPN = IConstants.VPNMode.L3VPN;
    private static final IConstants.VPNMode EASYAPP = IConstants.VPNMode.EASYAPP;

    private final List<String> results = new CopyOnWriteArrayList<>();
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    private final List<BaseMessage> messages = new CopyOnWriteArrayList<>();
    /**
     * The acceptor thread appends to links while the test thread iterates over it; the
     * copy-on-write lists allow that without locking.
     */
    private final List<Socket> links = new CopyOnWriteArrayList<>();
    private final LoginResultListener listener = new LoginResultListener() {
        @Override
        public void onLoginFailed(ErrorCode code, String msg) {
            results.add(code + ":" + msg);
        }

        @Override
        public void onLoginSuccess() {
            results.add("success");
        }

        @Override
        public void onLoginProcess(int nextAuthType, BaseMessage message) {
            messages.add(message);
            results.add("process:" + nextAuthType);
        }
    };
    /**
     * Only the status name is kept; the reason is ignored.
     */
    private final OnStatusChangedListener statusListener = (status, reason) -> statuses.add(status.name());
    private Application app;
    private Activity activity;
    private GarsadexAuthManager sdk;
    private ServerSocket gateway;
    private Thread acceptor;
    private URL gatewayUrl;

    private interface Call {
        void run() throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Port 0 picks a free loopback port with a backlog of 50, and gatewayUrl carries that port
        // so logins reach this socket.
        gateway = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        gatewayUrl = new URL("https://127.0.0.1:" + gateway.getLocalPort() + "/");
        // Every accepted connection is kept so that dropLinks can cut them later. The loop ends
        // when closing the server makes accept throw.
        acceptor = new Thread(() -> {
            try {
                while (true) {
                    links.add(gateway.accept());
                }
            } catch (IOException closed) {
                // the gateway is shut down
            }
        });
        // As a daemon, a thread blocked in accept never keeps the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
        // A null prepare result makes VpnService.prepare report that consent was already given, so
        // no consent activity is needed.
        ShadowVpnService.setPrepareResult(null);
        // A bindService with an intent matching this one is answered with the binder of a
        // TimeQryService created here.
        Intent timeQry = new Intent("com.garsadex.ssl.vpn.sdk.action.ACTION_TIMEQRY").setPackage(app.getPackageName());
        TimeQryService service = Robolectric.buildService(TimeQryService.class, timeQry).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(timeQry,
                new ComponentName(app, TimeQryService.class), service.onBind(timeQry));
        // The SDK's singletons outlive each test's application: start them as a new process would.
        TicketAuthManager.getInstance().init(app);
        ReflectionHelpers.setField(NetworkMonitor.getInstance(), "mNetworkMonitorReceiver", null);
        // Clearing first means only this test's statusListener receives changes; each call returns
        // the manager for chaining.
        sdk = GarsadexAuthManager.getInstance().setLoginResultListener(listener).clearStatusChangedListener()
                .addStatusChangedListener(statusListener);
    }

    @After
    public void tearDown() throws Exception {
        // drain lets the logout finish before the gateway sockets are closed under it.
        if (sdk.queryStatus() != IConstants.VPNStatus.VPNOFFLINE) {
            sdk.vpnLogout();
            drain();
        }
        closeGateway();
        dropLinks();
    }

    /** Runs the main looper and plays the system until done, within a bound. */
    private void await(BooleanSupplier done) throws Exception {
        // Polls every 20 ms until done is true or 30 000 ms pass; the failure message carries
        // results and statuses.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out, results " + results + ", statuses " + statuses, System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            // Robolectric only records startService calls. This takes the next recorded intent
            // and, if it targets EasyappSvpnService, creates the service and delivers
            // onStartCommand with flags 0 and startId 1. Other intents are taken off the queue and
            // dropped.
            Intent start = shadowOf(app).getNextStartedService();
            if (start != null && new ComponentName(app, EasyappSvpnService.class).equals(start.getComponent())) {
                Robolectric.buildService(EasyappSvpnService.class, start).create().startCommand(0, 1);
            }
        }
    }

    /**
     * Only the first callback is returned; later ones from the same call stay in results until the
     * next step clears them.
     */
    private String step(Call call) throws Exception {
        results.clear();
        call.run();
        await(() -> !results.isEmpty());
        return results.get(0);
    }

    private String login(IConstants.VPNMode mode, String user, String password) throws Exception {
        return step(() -> sdk.startPasswordAuthLogin(app, activity, mode, gatewayUrl, user, password));
    }

    /** Waits for the SDK's auth executor to run what was queued, then for the main looper. */
    private void drain() throws Exception {
        // If the executor runs tasks in submission order, waiting on an empty task means earlier
        // ones have finished. Three rounds let work posted to the looper queue more executor work,
        // which can post again.
        for (int i = 0; i < 3; i++) {
            GarsadexAuthManager.VPN_AUTH_TASK_EXECUTOR.submit(() -> { }).get(20, TimeUnit.SECONDS);
            shadowOf(getMainLooper()).idle();
        }
    }

    private void closeGateway() throws Exception {
        gateway.close();
        // close makes the blocked accept throw; the join is bounded at 5 seconds.
        acceptor.join(5000);
    }

    private void dropLinks() throws IOException {
        // Closing the accepted sockets cuts the SDK's connections to the gateway; one test uses
        // this to force a reconnect.
        for (Socket link : links) {
            link.close();
        }
        links.clear();
    }

    /**
     * Looks for any INFO entry under the GarsadexAuthManager tag, so tests can tell whether the
     * log level lets INFO through.
     */
    private static boolean logcatHasInfo() {
        return org.robolectric.shadows.ShadowLog.getLogsForTag("GarsadexAuthManager").stream()
                .anyMatch(l -> l.type == android.util.Log.INFO);
    }

    @Test
    public void ticketLoginRunsAtTheNextMainActivityStart() throws Exception {
        assertEquals("success", login(L3VPN, "alice", "pw"));
        // Starting MainActivity after a successful login brings the status online and shows the
        // toast awaited next.
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> ShadowToast.showedToast("vpn登录成功"));
        assertEquals(IConstants.VPNStatus.VPNONLINE, sdk.queryStatus());

        sdk.vpnLogout();
        drain();
        ShadowToast.reset();
        // After logout, the same start shows neither toast, checked once both executor and looper
        // are drained.
        Robolectric.buildActivity(MainActivity.class).setup();
        drain();
        assertFalse(ShadowToast.showedToast("vpn登录成功") || ShadowToast.showedToast("vpn登录失败"));
    }

    @Test
    public void passwordLoginBringsTheTunnelUpAndSavesTheTicket() throws Exception {
        int closedPort;
        // Closing the socket frees the port, so the first login is refused there and fails with
        // the connect code before the real login runs.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        URL unreachable = new URL("https://127.0.0.1:" + closedPort);
        assertTrue(step(() -> sdk.startPasswordAuthLogin(app, activity, L3VPN, unreachable, "alice", "pw"))
                .startsWith("SF_ERROR_CONNECT_VPN_FAILED:"));

        assertEquals("success", login(L3VPN, "alice", "pw"));
        assertEquals(IConstants.VPNStatus.VPNONLINE, sdk.queryStatus());
        // Exactly one status change is recorded, so the failed attempt emitted none.
        assertEquals(Collections.singletonList("VPNONLINE"), statuses);
        assertTrue(VpnServiceManager.getInstance().checkServiceRunning());
        // The builder shadow's record must include this tunnel address.
        assertTrue(ShadowVpnServiceBuilder.established.contains("address 198.18.0.2/32"));
        assertFalse(sdk.getSession().isEmpty());
        assertTrue(sdk.ticketAuthAvailable(app));
        assertEquals(gatewayUrl.toString(), TicketAuthManager.getInstance().getmVpnAddress());

        // Saving again after a clear, with false as the argument, is enough to make the ticket
        // available again.
        TicketAuthManager.getInstance().clearTicketInfo();
        TicketAuthManager.getInstance().saveTicketInfo(false);
        assertTrue(sdk.ticketAuthAvailable(app));
    }

    @Test
    public void nextAuthStepsContinueTheLogin() throws Exception {
        // bob is given five follow-up auth types. The password login and each do* call return them
        // one at a time as "process:N", and the call after the last one returns success.
        ShadowGarsadexAuth.account("bob", 22, 2, 6, 7, 18);
        List<Drawable> images = new CopyOnWriteArrayList<>();
        RandCodeListener randCodes = images::add; // the SDK holds it weakly
        sdk.setRandCodeListener(randCodes);
        assertEquals("process:22", login(EASYAPP, "bob", "pw"));
        sdk.reacquireRandCode();
        await(() -> !images.isEmpty());
        assertNotNull(images.get(0));

        assertEquals("process:2", step(() -> sdk.doRandCodeAuth("4821")));
        // After the step that answers type 2, the newest message is an SmsMessage with a countdown
        // of 60. Reacquiring returns the same phone number.
        SmsMessage sms = (SmsMessage) messages.get(messages.size() - 1);
        assertEquals(60, sms.countDown);
        assertEquals(sms.phoneNum, sdk.reacquireSmsCode().phoneNum);
        assertEquals("process:6", step(() -> sdk.doSMSAuth("123456")));
        assertTrue(((ChallengeMessage) messages.get(messages.size() - 1)).challengeMsg.startsWith("challenge "));
        assertEquals("process:7", step(() -> sdk.doRadiusAuth("radius-reply")));
        assertEquals("process:18", step(() -> sdk.doTokenAuth("778899")));
        assertNotNull(((ChangePswMessage) messages.get(messages.size() - 1)).policyMsg);
        assertEquals("success", step(() -> sdk.doRenewPasswordAuth("pw2")));
        assertEquals(IConstants.VPNStatus.VPNONLINE, sdk.queryStatus());
        // Keeps randCodes strongly reachable up to here, so the weak reference cannot be cleared
        // while the image is awaited.
        java.lang.ref.Reference.reachabilityFence(randCodes);
    }

    @Test
    public void logoutClosesTunnelAndSessionAndClearsTheTicket() throws Exception {
        assertEquals("success", login(L3VPN, "alice", "pw"));
        sdk.vpnLogout();
        drain();
        assertEquals(IConstants.VPNStatus.VPNOFFLINE, sdk.queryStatus());
        // Exactly two transitions, online then offline, with nothing in between.
        assertEquals("[VPNONLINE, VPNOFFLINE]", statuses.toString());
        assertFalse(VpnServiceManager.getInstance().checkServiceRunning());
        assertEquals("", sdk.getSession());
        assertFalse(sdk.ticketAuthAvailable(app));
        // Logout leaves the ticketInfo preferences with no entries at all.
        assertTrue(app.getSharedPreferences("ticketInfo", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void statusListenersFollowTunnelReconnectAndLogout() throws Exception {
        assertEquals(IConstants.VPNStatus.VPNOFFLINE, sdk.queryStatus());
        assertEquals("success", login(L3VPN, "alice", "pw"));
        // With the accepted sockets closed, the SDK reports reconnected and then online again, for
        // three entries in total.
        dropLinks();
        await(() -> statuses.size() == 3);
        assertEquals("[VPNONLINE, VPNRECONNECTED, VPNONLINE]", statuses.toString());
        assertEquals(IConstants.VPNStatus.VPNONLINE, sdk.queryStatus());

        List<String> other = new CopyOnWriteArrayList<>();
        // This listener removes itself through StatusChangeManager from inside its callback; the
        // lambda added after it still receives the same event.
        OnStatusChangedListener once = new OnStatusChangedListener() {
            @Override
            public void onStatusCallback(IConstants.VPNStatus s, StatusChangedReason r) {
                other.add("once " + s.name());
                StatusChangeManager.getInstance().removeStatusChangedListener(this);
            }
        };
        sdk.removeStatusChangedListener(statusListener).addStatusChangedListener(once)
                .addStatusChangedListener((s, r) -> other.add(s.name()));
        sdk.vpnLogout();
        drain();
        assertEquals("[once VPNOFFLINE, VPNOFFLINE]", other.toString());
        // statusListener was removed before logout, so it records nothing more and stays at the
        // three entries from the reconnect.
        assertEquals(3, statuses.size());
        // Leaves no listener from this test registered on the manager.
        sdk.clearStatusChangedListener();
    }

    @Test
    public void passwordIsChangedOnline() throws Exception {
        assertEquals("success", login(EASYAPP, "carol", "pw"));
        // A wrong old password fails. After pw to pw2 succeeds, pw2 is accepted as the old
        // password, so the change holds within the session.
        assertFalse(sdk.changePassword("wrong", "pw2").isSuccess);
        assertTrue(sdk.changePassword("pw", "pw2").isSuccess);
        assertTrue(sdk.changePassword("pw2", "pw3").isSuccess);
    }

    @Test
    public void logsArePackedAndUploaded() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("success", login(EASYAPP, "dave", "pw"));
        File zip = new File(app.getCacheDir(), "logs.zip");
        // packLogs returns the path it wrote the archive to.
        assertEquals(zip.getPath(), sdk.packLogs(zip.getPath()));
        String root = ReflectionHelpers.getStaticField(Log.class, "mLogRootDir");
        assertTrue(root, root.contains(File.separator + "files" + Log.ALLPROCESS_LOG_ROOT_DIR));
        try (ZipFile entries = new ZipFile(zip)) {
            // At least one non-empty entry must lie under process/ in the archive.
            assertTrue(entries.stream().anyMatch(e -> e.getName().startsWith("process/") && e.getSize() > 0));
        }

        List<String> uploads = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler records method, content type and body. ISO-8859-1 maps each byte to one
        // character, so the zip bytes survive in the string.
        server.createContext("/report", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            uploads.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + "\n" + new String(body, StandardCharsets.ISO_8859_1));
            // The JSON answer carries issue_id 42, which comes back as the prefix of the returned
            // string.
            byte[] answer = "{\"result\":\"success\",\"issue_id\":42}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            String issue = sdk.uploadLogsToGarsadex("http://127.0.0.1:" + server.getAddress().getPort() + "/report");
            assertTrue(issue, issue.startsWith("42$"));
        } finally {
            // The server stops even if the upload or the assertion throws.
            server.stop(0);
        }
        String upload = uploads.get(0);
        assertTrue(upload.startsWith("POST multipart/form-data; boundary="));
        // The user field holds the name from the login in this test.
        assertTrue(upload.contains("name=\"user\"\r\n\r\ndave"));
        assertTrue(upload.contains("name=\"file\"; filename=\"SFSDK_ANDROID_1.log.zip\""));
    }

    @Test
    public void detectTunnelProbesTheGateway() throws Exception {
        assertEquals("success", login(EASYAPP, "erin", "pw"));
        // A bare host works while the gateway listens; after it closes, a URL form of the same
        // host gives false.
        assertTrue(sdk.detectTunnel("127.0.0.1"));
        closeGateway();
        assertFalse(sdk.detectTunnel("https://127.0.0.1/"));
    }

    @Test
    public void captureWritesThePcapFile() throws Exception {
        assertEquals("success", login(EASYAPP, "frank", "pw"));
        sdk.startCapture();
        assertTrue(VpnServiceManager.getInstance().isCapturing());
        sdk.stopCapture();
        assertFalse(VpnServiceManager.getInstance().isCapturing());
        File pcap = new File(app.getExternalFilesDir(null), "garsadex/test.pcap");
        try (DataInputStream in = new DataInputStream(new FileInputStream(pcap))) {
            // 0xa1b2c3d4 is the standard pcap magic number at the start of the file.
            assertEquals(0xa1b2c3d4, in.readInt());
        }
        // 24 bytes is the pcap global header alone, so no packet records were written between
        // start and stop.
        assertEquals(24, pcap.length());
    }

    @Test
    public void settingsTakeEffect() throws Exception {
        // Every setter returns the manager, so all five settings are applied before the first
        // login.
        sdk.setLogLevel(IConstants.LogLevel.WARN).setDeviceLanguage(IConstants.DeviceLanguage.ENGLISH)
                .setAuthConnectTimeOut(5).disableAutoLogin()
                .addAllowedL3VPNApps(Arrays.asList("com.example.absent", app.getPackageName()));
        try {
            org.robolectric.shadows.ShadowLog.clear();
            // An empty password gives the parameter-empty code, in English because of the language
            // set above.
            assertEquals("SF_ERROR_AUTH_PARAM_EMPTY:auth parameter is empty", login(L3VPN, "gina", ""));
            assertTrue(logcatHasInfo());
            assertEquals(android.util.Log.WARN, Log.getLogLevel(app));
            org.robolectric.shadows.ShadowLog.clear();
            assertEquals("success", login(L3VPN, "gina", "pw"));
            assertFalse(logcatHasInfo());
            // The app's own package, taken from the allowed list, reaches the VPN builder.
            assertTrue(ShadowVpnServiceBuilder.established.contains("app " + app.getPackageName()));
            // disableAutoLogin shows up as the global_auto_login_off setting.
            assertEquals(true, SettingManager.getInstance().getGlobalValue("global_auto_login_off"));
            assertTrue(sdk.setDnsWhiteList(Collections.singletonList("intra.example")));
            sdk.vpnLogout();
            drain();

            // In bypass mode, login still reports success but the status stays offline.
            sdk.enableByPassMode();
            assertEquals("success", login(L3VPN, "gina", "pw"));
            assertEquals(IConstants.VPNStatus.VPNOFFLINE, sdk.queryStatus());
        } finally {
            // Mode, log level and language are reset even if an assertion fails; the mode goes
            // back by reflection to COMMON.
            ReflectionHelpers.setField(sdk, "mSdkMode", IConstants.SdkMode.COMMON);
            sdk.setLogLevel(IConstants.LogLevel.INFO).setDeviceLanguage(IConstants.DeviceLanguage.CHINESE);
        }
    }
}
