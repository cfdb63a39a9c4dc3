/*
 * Runs the tunnel SDK under Robolectric against a loopback ServerSocket used as the gateway. setUp
 * points the saved line selection at that socket, loads one L3VPN resource and stores TWFID. The
 * tests then check per-network line caching, route arithmetic, bringing the VPN service up through
 * its start intent, calls made before the service runs, and the time-query link. serveTimeQuery is
 * the scripted peer for the time-query tests: it reads framed messages and writes canned replies,
 * while the tests record the types it saw and the controller messages posted to the main looper.
 * tearDown stops a running service and closes the socket, which also ends any thread blocked in
 * accept.
 */
package com.garsadex.ssl.l3vpn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.garsadex.ssl.LineSelectionModel;
import com.garsadex.ssl.common.ReasonCode;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.l3vpn.service.EasyappSvpnService;
import com.garsadex.ssl.l3vpn.service.IPRcManager;
import com.garsadex.ssl.l3vpn.service.IVpnStatusChangedListener;
import com.garsadex.ssl.l3vpn.service.L3vpnController;
import com.garsadex.ssl.l3vpn.service.LaunchMode;
import com.garsadex.ssl.l3vpn.service.LoginState;
import com.garsadex.ssl.l3vpn.service.VpnServiceManager;
import com.garsadex.ssl.l3vpn.service.VpnStatus;
import com.garsadex.ssl.service.line.LineResult;
import com.garsadex.ssl.service.line.LineSelectManager;
import com.garsadex.ssl.service.line.LineSelectionTask;
import com.garsadex.ssl.service.line.SelectLineCallback;
import com.garsadex.ssl.service.netmonitor.NetworkMonitor;
import com.garsadex.ssl.service.setting.GlobalSettingUtils;
import com.garsadex.ssl.service.setting.ResourceManager;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.timeqry.TimeQryService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import svpnservice.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class SdkTunnelTest {
    private static final String TWFID = "0123456789abcdef0123";
    private static final String RCLIST = "<Resource><Rcs><Rc id=\"1\" name=\"intranet\" svc=\"L3VPN\""
            + " host=\"10.1.0.0~10.1.255.255;10.2.0.5\" port=\"1~65535\" proto=\"-1\"/></Rcs></Resource>";
    private Application app;
    private ServerSocket gateway;
    private String gatewayUrl;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A null prepare result makes VpnService.prepare report that consent is already given, so
        // starting the service needs no permission screen.
        ShadowVpnService.setPrepareResult(null);
        gateway = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        gatewayUrl = "https://127.0.0.1:" + gateway.getLocalPort();
        LineSelectionModel.getInstance().init(app);
        // Stores a line result whose selected and candidate addresses are all the local gateway,
        // so line selection and the tunnel connect here and not to the vpn.test host.
        LineSelectionModel.getInstance().saveSelectInfo("https://vpn.test",
                new LineResult(gatewayUrl, 2, gatewayUrl, new String[] {gatewayUrl}));
        ResourceManager.getInstance().parseRcXml(RCLIST);
        GlobalSettingUtils.updateTwfid(TWFID);
        GarsadexAuthForward.getInstance().nSetTwfid(TWFID);
    }

    @After
    public void tearDown() throws Exception {
        // Guarded so that tests which never start the service skip the stop call.
        if (VpnServiceManager.getInstance().checkServiceRunning()) {
            VpnServiceManager.getInstance().stopService();
        }
        // Closing the socket makes a blocked accept throw, which ends the acceptor thread of the
        // time-query test.
        gateway.close();
    }

    /**
     * Runs a CONNECT line selection against the gateway and returns the callback's lineChanged
     * flag, with the queue handing it from the callback thread to the test. A failure code arrives
     * as an Integer and makes the Boolean cast throw, and no callback within 10 s gives null,
     * which throws when unboxed on return.
     */
    private boolean selectLine() throws Exception {
        final BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        LineSelectManager.getInstance().doLineSelectTask(gatewayUrl, LineSelectionTask.TaskType.CONNECT,
                new SelectLineCallback() {
                    @Override
                    public void onSelectLineSuccess(LineResult lineResult, boolean lineChanged) {
                        result.add(lineChanged);
                    }

                    @Override
                    public void onSelectLineFailed(int code) {
                        result.add(code);
                    }
                }, null);
        return (Boolean) result.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void lineCacheIsKeptPerNetworkAndDroppedWhenTheNetworkChanges() throws Exception {
        NetworkMonitor monitor = NetworkMonitor.getInstance();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        assertEquals(ConnectivityManager.TYPE_MOBILE, mobile.getType());
        // The first selection on the mobile network reports a changed line; the line is then
        // cached for that network, so a second selection reports no change.
        assertTrue(selectLine());
        assertFalse(monitor.isNeedSelectLine(gatewayUrl));
        assertFalse(selectLine());

        // Switching the active network to Wi-Fi needs a fresh selection, and the Wi-Fi cache is
        // still empty.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(monitor.isNeedSelectLine(gatewayUrl));
        assertEquals("", monitor.getCacheSelectLine(ConnectivityManager.TYPE_WIFI));

        // Going back to the mobile network finds its earlier cache again, but a different network
        // operator counts as a new network and needs a new selection.
        shadowOf(cm).setActiveNetworkInfo(mobile);
        assertFalse(monitor.isNeedSelectLine(gatewayUrl));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("46001");
        assertTrue(monitor.isNeedSelectLine(gatewayUrl));
    }

    @Test
    public void routesCoverTheResourcesLessTheTunnelAndGatewayAddresses() {
        List<String> ips = Arrays.asList("198.18.0.2", "10.1.0.1");
        assertEquals(Arrays.asList(Pair.create("10.1.0.0", "10.1.0.0"), Pair.create("10.1.0.2", "10.1.255.255"),
                Pair.create("10.2.0.5", "10.2.0.5")), IPRcManager.getInstance().getVpnRoutes(ips));
        assertEquals(Arrays.asList(Pair.create("0.0.0.0", "10.1.0.0"), Pair.create("10.1.0.2", "198.18.0.1"),
                Pair.create("198.18.0.3", "255.255.255.255")), IPRcManager.getInstance().getLineRoutes(ips));
        // An octet of 256 makes ipToLong return -100 instead of an address value.
        assertEquals(-100, IPRcManager.ipToLong("10.1.0.256"));
    }

    @Test
    public void startIntentBringsTheTunnelUpForARegisteredListener() throws Exception {
        // Collects each status change from the service thread in arrival order.
        final BlockingQueue<VpnStatus> statuses = new LinkedBlockingQueue<>();
        IVpnStatusChangedListener listener = new IVpnStatusChangedListener() {
            @Override
            public void onVpnStatusChanged(VpnStatus status, int errcode) {
                statuses.add(status);
            }

            @Override
            public void onPermissionRevoke() {
            }
        };
        VpnServiceManager manager = VpnServiceManager.getInstance();
        manager.init(app);
        manager.registerListener(listener);
        Intent start = new Intent(app, EasyappSvpnService.class)
                .putExtra(VpnServiceManager.LAUNCH_TYPE_KEY, LaunchMode.NET_TYPE_VPN.intValue())
                .putExtra(VpnServiceManager.LOGIN_STATE_KEY, LoginState.LOGIN_STATE_ONLINE.intValue());
        // Robolectric does not run a service from an intent by itself, so the service is created
        // and given one start command with the launch mode and login state as int extras.
        Robolectric.buildService(EasyappSvpnService.class, start).create().startCommand(0, 1);

        // The listener sees INIT, then CONNECTED, each within 10 s.
        assertEquals(VpnStatus.VPN_STATUS_INIT, statuses.poll(10, TimeUnit.SECONDS));
        assertEquals(VpnStatus.VPN_STATUS_CONNECTED, statuses.poll(10, TimeUnit.SECONDS));
        assertEquals(LaunchMode.NET_TYPE_VPN, manager.getLaunchMode());
        assertTrue(ShadowVpnServiceBuilder.established.containsAll(Arrays.asList("address 198.18.0.2/32",
                "route 10.1.0.0/16", "route 10.2.0.5/32")));
        manager.unregisterListener(listener);

        // established is replaced by a new list on each establish, so a reference comparison
        // detects that the tun was rebuilt; the loop waits at most 100 × 50 ms = 5 s.
        List<String> first = ShadowVpnServiceBuilder.established;
        manager.onUpdateNetPolicy();
        for (int i = 0; i < 100 && ShadowVpnServiceBuilder.established == first; i++) {
            Thread.sleep(50);
        }
        assertTrue("the net policy update restarts the tun", ShadowVpnServiceBuilder.established != first);
    }

    @Test
    public void callsBeforeTheServiceStartsAreTaken() {
        NetworkMonitor monitor = NetworkMonitor.getInstance();
        // Clearing the receiver field gives a monitor that was never set up; the test passes only
        // if register and unregister then complete without throwing.
        ReflectionHelpers.setField(monitor, "mNetworkMonitorReceiver", null);
        monitor.registerNetworkMonitor((info, available) -> { });
        monitor.unRegisterWiFiStateListener((state, last) -> { });

        VpnServiceManager manager = VpnServiceManager.getInstance();
        // With mState null, setShutDownStatus(false) is expected to leave the manager in
        // LOGIN_STATE_OFFLINE.
        ReflectionHelpers.setField(manager, "mState", null);
        manager.setShutDownStatus(false);
        assertEquals(LoginState.LOGIN_STATE_OFFLINE, ReflectionHelpers.getField(manager, "mState"));
    }

    /** One time-query session: each message read is answered with the reply type at its index, -1 for none. */
    private void serveTimeQuery(Socket socket, AtomicBoolean served, BlockingQueue<Integer> types, int... replies) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        for (int i = 0; i < replies.length; i++) {
            // Each message starts with a 60-byte header: the big-endian int at offset 4 is its
            // type, and the int at offset 56 is the length of the body that follows, which is read
            // and discarded.
            byte[] head = new byte[60];
            in.readFully(head);
            int type = ByteBuffer.wrap(head).getInt(4);
            // A session is served only when its first message has type 16 and no earlier session
            // was served; getAndSet claims the one session atomically, so a reconnect is closed at
            // once.
            if (i == 0 && (type != 16 || served.getAndSet(true))) {
                socket.close();
                return;
            }
            in.readFully(new byte[ByteBuffer.wrap(head).getInt(56)]);
            // Records each served message's type in order for the test's assertion.
            types.add(type);
            if (replies[i] >= 0) {
                // A reply is a 60-byte header holding the fixed first int, the reply type, and
                // zeros from allocate.
                out.write(ByteBuffer.allocate(60).putInt(0x54510003).putInt(replies[i]).array());
            }
        }
    }

    @Test
    public void timeQueryShutdownAckEndsInTheControllersShutdownHandling() throws Exception {
        // Shared by every connection, so only the first qualifying session gets replies.
        final AtomicBoolean served = new AtomicBoolean();
        final BlockingQueue<Integer> types = new LinkedBlockingQueue<>();
        // Accepts until the gateway socket is closed, serving each connection on its own thread so
        // a reconnect is not blocked behind an open session.
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    final Socket socket = gateway.accept();
                    new Thread(() -> {
                        try {
                            // handshake, connect ack, then a shutdown ack to the first query
                            serveTimeQuery(socket, served, types, 0, -1, 4, 6);
                        } catch (Exception ignored) {
                        }
                    }).start();
                }
            } catch (Exception ignored) {
            }
        });
        acceptor.start();
        final List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is kept because the looper recycles the original Message once
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        L3vpnController.quit();
        L3vpnController controller = L3vpnController.getInstance();
        controller.register(Robolectric.buildActivity(Activity.class).setup().get(), handler);
        TimeQryService timeQry = Robolectric.buildService(TimeQryService.class).create().get();
        // Any bind to TimeQryService receives the binder of this created instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TimeQryService.class),
                timeQry.onBind(null));

        // startVPNBusiness starts EasyappSvpnService by intent; the last started intent is taken
        // and the service is run with it by hand.
        assertTrue(controller.startVPNBusiness());
        List<Intent> services = shadowOf(app).getAllStartedServices();
        Intent started = services.get(services.size() - 1);
        assertEquals(EasyappSvpnService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(EasyappSvpnService.class, started).create().startCommand(0, 1);
        Message shutdown = null;
        // The main looper is idled each round so posted messages reach handler; the wait lasts at
        // most 200 × 50 ms = 10 s and keeps the last message whose what is 8.
        for (int i = 0; i < 200 && shutdown == null; i++) {
            shadowOf(getMainLooper()).idle();
            for (Message msg : messages) {
                shutdown = msg.what == 8 ? msg : shutdown;
            }
            Thread.sleep(50);
        }

        // If no such message arrived, shutdown stays null and reading arg2 throws.
        assertEquals(Arrays.asList(16, 17, 4, 3), new ArrayList<>(types));
        assertEquals(ReasonCode.STATUS_SERVICE_SHUTDOWN.value(), shutdown.arg2);
        assertEquals(true, SettingManager.getInstance().getGlobalValue("shutdown_state", false));
    }

    @Test
    public void timeQueryHandshakeAnsweredWithAShutdownClosesTheLink() throws Exception {
        final BlockingQueue<Object> read = new LinkedBlockingQueue<>();
        new Thread(() -> {
            // try-with-resources closes the accepted socket on every path, and any exception goes
            // into the queue so the assertion fails with it.
            try (Socket socket = gateway.accept()) {
                // Three messages are read: the first answered with 0, the second unanswered, the
                // third with 6.
                serveTimeQuery(socket, new AtomicBoolean(), new LinkedBlockingQueue<>(), 0, -1, 6);
                // After the replies, a read with a 5 s timeout returns -1 only if the client has
                // closed its end.
                socket.setSoTimeout(5000);
                read.add(socket.getInputStream().read());
            } catch (Exception e) {
                read.add(e);
            }
        }).start();
        TimeQryService timeQry = Robolectric.buildService(TimeQryService.class).create().get();
        timeQry.startThread();
        try {
            assertEquals(-1, read.poll(15, TimeUnit.SECONDS));
        } finally {
            // In finally so the thread is stopped even when the assertion fails.
            timeQry.stopThread();
        }
    }
}
