/*
 * Robolectric tests of SDK behaviour that needs no live gateway. They cover input checks that fail
 * before any network step, the cipher used for the stored login ticket, error texts that depend on
 * the device language, listeners that remove themselves during dispatch, and how parsed gateway
 * XML feeds the session getters. Each login outcome reaches a single LoginResultListener, which
 * appends one string per callback to results. The result helper clears that list, runs one call,
 * idles the main looper and requires exactly one entry.
 */
package com.garsadex.ssl;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.garsadex.ssl.common.ErrorCode;
import com.garsadex.ssl.common.PublicKeyEntery;
import com.garsadex.ssl.common.Values;
import com.garsadex.ssl.common.VpnCommon;
import com.garsadex.ssl.l3vpn.service.L3vpnController;
import com.garsadex.ssl.l3vpn.service.NetworkWhiteListParser;
import com.garsadex.ssl.l3vpn.service.VpnServiceManager;
import com.garsadex.ssl.service.auth.AuthManager;
import com.garsadex.ssl.service.auth.AuthType;
import com.garsadex.ssl.service.line.LineResult;
import com.garsadex.ssl.service.setting.ResourceManager;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {
    private static final IConstants.VPNMode L3VPN = IConstants.VPNMode.L3VPN;

    /**
     * Each entry is "code:msg" for a failure, "success", or "process:N" with the next auth type,
     * so assertions can match on the code prefix.
     */
    private final List<String> results = new ArrayList<>();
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
            results.add("process:" + nextAuthType);
        }
    };
    private Application app;
    private Activity activity;
    private URL gateway;
    private GarsadexAuthManager sdk;

    private interface Call {
        void run() throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = new Activity();
        gateway = new URL("https://127.0.0.1:4433");
        // setLoginResultListener returns the manager itself, which is why the chained expression
        // can be stored as sdk.
        sdk = GarsadexAuthManager.getInstance().setLoginResultListener(listener);
    }

    /**
     * A call that reports nothing, or that reports twice (for example a failure followed by
     * success), fails the size check, and the list is printed in the assertion message.
     */
    private String result(Call call) throws Exception {
        results.clear();
        call.run();
        // Idling runs whatever the call posted to the main looper, so callbacks delivered there
        // are counted before the size check.
        shadowOf(getMainLooper()).idle();
        assertEquals(results.toString(), 1, results.size());
        return results.get(0);
    }

    @Test
    public void refusesBadInputBeforeAnyNetworkStep() throws Exception {
        // A null listener is refused by a thrown SFException rather than through a callback.
        assertThrows(SFException.class, () -> sdk.setLoginResultListener(null));
        // For a password login, an empty user name and a null password both map to the same code.
        assertTrue(result(() -> sdk.startPasswordAuthLogin(app, activity, L3VPN, gateway, "", "pw"))
                .startsWith("SF_ERROR_PASSWOR_INVALID:"));
        assertTrue(result(() -> sdk.startPasswordAuthLogin(app, activity, L3VPN, gateway, "user", null))
                .startsWith("SF_ERROR_PASSWOR_INVALID:"));
        // For a certificate login, the same empty first argument yields the parameter-empty code
        // instead.
        assertTrue(result(() -> sdk.startCertificateAuthLogin(app, activity, L3VPN, gateway, "", "pw"))
                .startsWith("SF_ERROR_AUTH_PARAM_EMPTY:"));
        assertTrue(result(() -> sdk.startPasswordAuthLogin(app, activity, L3VPN, null, "user", "pw"))
                .startsWith("SF_ERROR_URL_INVALID:"));
        // A ticket login takes no URL argument, yet here it reports the same URL error as a null
        // gateway.
        assertTrue(result(() -> sdk.startTicketAuthLogin(app, activity, L3VPN)).startsWith("SF_ERROR_URL_INVALID:"));
        // A new password equal to the old one is refused locally with its own code.
        assertTrue(result(() -> sdk.doRenewPasswordAuth("old", "old")).startsWith("SF_ERROR_NEW_PASSWORD_SAME_AS_OLD:"));
        // With the shadow ConnectivityManager reporting no active network, an otherwise valid
        // login fails with the network code. This setting stays for the rest of the test, so it
        // comes after the other login checks.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(result(() -> sdk.startPasswordAuthLogin(app, activity, L3VPN, gateway, "user", "pw"))
                .startsWith("SF_ERROR_NET_INVALID:"));
        // changePassword answers synchronously with a result object. With no login done in this
        // test, it fails with the illegal-change text.
        ChangePasswordResult change = sdk.changePassword("old", "new");
        assertFalse(change.isSuccess);
        assertEquals(Values.strings.CHANGE_PASSWORD_ILLEGAL, change.resultStr);
        // None of these failures has left the status anywhere but offline.
        assertEquals(IConstants.VPNStatus.VPNOFFLINE, sdk.queryStatus());
    }

    @Test
    public void storedTicketIsRestoredThroughTheCipher() throws Exception {
        String ticket = "TICKET-7f3a9c";
        TicketAuthManager.getInstance().clearTicketInfo();
        // The encrypted form must be non-empty so it can be stored as a preference string.
        String stored = VpnCommon.encryptInfo(ticket, app);
        assertFalse(stored.isEmpty());
        // the IV is random, so a wrong key now and then passes the padding check: it still never gives the ticket
        assertNotEquals(ticket, VpnCommon.decrypt(stored, "0123456789ABCDEF"));
        // The three keys are written as saved ticket info is read. ticketAuthAvailable must then
        // decrypt ticketCode back to the plain ticket, which is checked on the next two lines.
        app.getSharedPreferences("ticketInfo", Context.MODE_PRIVATE).edit()
                .putString("ticketVpnAddress", "https://127.0.0.1:4433").putBoolean("ticketEnable", true)
                .putString("ticketCode", stored).commit();
        assertTrue(sdk.ticketAuthAvailable(app));
        assertEquals(ticket, TicketAuthManager.getInstance().getmTicketCode());
        // After clearing, availability is false even though these same preferences were written
        // above, so clearing has to reach what the availability check reads.
        TicketAuthManager.getInstance().clearTicketInfo();
        assertFalse(sdk.ticketAuthAvailable(app));

        // Three arbitrary bytes are not a readable keystore, so getCryptKey returns the empty
        // string and does not throw.
        File notAKeystore = new File(app.getCacheDir(), "client.jks");
        Files.write(notAKeystore.toPath(), new byte[] {1, 2, 3});
        assertEquals("", PublicKeyEntery.getCryptKey(notAKeystore.getPath(), "pw", "client"));
    }

    @Test
    public void errorTextsFollowDeviceLanguage() throws Exception {
        // The two calls differ only in language. The English text is asserted in full; the Chinese
        // one only by its code prefix and by differing from English.
        sdk.setDeviceLanguage(IConstants.DeviceLanguage.ENGLISH);
        String english = result(() -> sdk.startPasswordAuthLogin(app, activity, L3VPN, gateway, "", "pw"));
        sdk.setDeviceLanguage(IConstants.DeviceLanguage.CHINESE);
        String chinese = result(() -> sdk.startPasswordAuthLogin(app, activity, L3VPN, gateway, "", "pw"));
        assertEquals("SF_ERROR_PASSWOR_INVALID:invalid user name or password", english);
        assertNotEquals(english, chinese);
        assertTrue(chinese.startsWith("SF_ERROR_PASSWOR_INVALID:"));
    }

    @Test
    public void authListenersMayUnregisterFromTheirCallbacks() {
        List<String> calls = new ArrayList<>();
        AuthManager auth = AuthManager.getInstance();
        AuthManager.AuthResultListener once = new AuthManager.AuthResultListener() {
            @Override
            public void onAuthSuccess(AuthType currType, AuthManager.AuthResult result) {
            }

            @Override
            public void onAuthFailed(AuthType currType, int error, String notes) {
                calls.add("once " + notes);
                // Removing itself from inside onAuthFailed is the case under test.
                auth.unregisterAuthListener(this);
            }

            @Override
            public void onShouldNextAuth(AuthType currType, AuthType nextType) {
            }
        };
        AuthManager.AuthResultListener next = new AuthManager.AuthResultListener() {
            @Override
            public void onAuthSuccess(AuthType currType, AuthManager.AuthResult result) {
            }

            @Override
            public void onAuthFailed(AuthType currType, int error, String notes) {
                calls.add(notes);
            }

            @Override
            public void onShouldNextAuth(AuthType currType, AuthType nextType) {
            }
        };
        auth.registerAuthListener(once);
        auth.registerAuthListener(next);
        for (String notes : new String[] {"denied", "again"}) {
            // dispatchAuthFailed is reached by reflection with type 1 and error 7. Trace: on
            // "denied", once records "once denied" and unregisters, and next still gets "denied"
            // in the same pass; on "again", only next records.
            ReflectionHelpers.callInstanceMethod(auth, "dispatchAuthFailed", ClassParameter.from(int.class, 1),
                    ClassParameter.from(int.class, 7), ClassParameter.from(String.class, notes));
        }
        // This leaves AuthManager holding no listener from this test.
        auth.unregisterAuthListener(next);
        assertEquals(Arrays.asList("once denied", "denied", "again"), calls);
    }

    @Test
    public void gatewayConfigurationFeedsTheSessionGetters() {
        assertTrue(LineSelectionModel.getInstance().saveSelectInfo("https://vpn.example:4433",
                new LineResult("https://vpn.example:4433", 2, "https://127.0.0.1:4433", null)));
        SystemConfiguration conf = SystemConfiguration.getInstance();
        // The empty RSA_ENCRYPT_KEY is why encryptWithRSA later returns its input unchanged.
        assertTrue(conf.parse(2, "<Auth><RSA_ENCRYPT_KEY></RSA_ENCRYPT_KEY><EFLAG>close</EFLAG></Auth>"));
        // There are three whitelist rules: an address range whose separator is written as an
        // escaped entity, a named host with two addresses, and an address marked unresolved. All
        // three count toward the list size; only the named host gives an ip-to-DNS entry.
        assertTrue(conf.parse(3, "<Conf><Other><Isolation>0</Isolation><VpnLine>1</VpnLine><SSL>1</SSL>"
                + "<GMMode>1</GMMode></Other><LinkCipher><L3VPN>AES128-SHA</L3VPN></LinkCipher><EMM><NetworkWhiteList>"
                + "<rule><host>10.1.1.1&amp;#126;10.1.1.9</host><is_resolved>1</is_resolved></rule>"
                + "<rule><host>intra.example:10.1.1.7,10.1.1.8</host><is_resolved>1</is_resolved></rule>"
                + "<rule><host>10.2.2.2</host><is_resolved>0</is_resolved></rule></NetworkWhiteList></EMM></Conf>"));
        // One L3VPN resource range, plus a Dns section with a server and the data value "a:1".
        assertTrue(ResourceManager.getInstance().parseRcXml("<Resource><Rcs><Rc id=\"1\" svc=\"L3VPN\" "
                + "host=\"10.1.1.1~10.1.1.254\"/></Rcs><Dns dnsserver=\"10.1.1.53\" data=\"a:1\"/></Resource>"));

        assertEquals("127.0.0.1", conf.getVpnInfo().getHost());
        assertEquals(4433, conf.getVpnInfo().getPort());
        assertEquals("vpn.example", conf.getVpnDomain());
        assertEquals("https://vpn.example:4433", SettingManager.getInstance().getGlobalValue("global_host"));
        assertEquals("AES128-SHA", conf.getLinkCipher("L3VPN"));
        assertEquals(1L, conf.getGMMode());
        assertTrue(conf.sslProtocolSupported());
        assertFalse(conf.isIsolationEnable());
        assertEquals("plain", AuthManager.getInstance().encryptWithRSA("plain"));
        assertEquals(3, NetworkWhiteListParser.getInstance().getNetWorkWhiteList().size());
        assertEquals(1, NetworkWhiteListParser.getInstance().getIp2Dns().size());
        assertEquals("10.1.1.53", ResourceManager.getInstance().getDnsInfo().get("dnsserver"));
        String runtime = ReflectionHelpers.callInstanceMethod(VpnServiceManager.getInstance(), "getRuntimeInfo");
        // In the runtime info, the data line shows "a:1" as "a#1", followed by one
        // "-1_host_address" entry per address of the named whitelist rule, joined by ';'.
        assertTrue(runtime, runtime.contains("\r\ndata:a#1;-1_intra.example_10.1.1.7;-1_intra.example_10.1.1.8\r\n"));
        // Reparsing without a data attribute leaves only the whitelist entries, so a new parse
        // replaces the earlier DNS data rather than adding to it.
        assertTrue(ResourceManager.getInstance().parseRcXml("<Resource><Rcs/><Dns dnsserver=\"10.1.1.53\"/></Resource>"));
        runtime = ReflectionHelpers.callInstanceMethod(VpnServiceManager.getInstance(), "getRuntimeInfo");
        assertTrue(runtime, runtime.contains("\r\ndata:-1_intra.example_10.1.1.7;-1_intra.example_10.1.1.8\r\n"));
        StringBuilder why = new StringBuilder();
        // why is passed for the method to fill; only the boolean is asserted.
        assertTrue(L3vpnController.getInstance().isNeedVpnService(why));

        // Clearing both static isAbleWork flags is enough to turn the answer to false.
        SystemConfiguration.isAbleWork = false;
        ResourceManager.isAbleWork = false;
        assertFalse(L3vpnController.getInstance().isNeedVpnService(why));
    }
}
