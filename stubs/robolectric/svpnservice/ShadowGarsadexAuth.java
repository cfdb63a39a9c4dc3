// Stand-in for the native library libsvpnservice (its gateway login): GarsadexAuth's natives talk to
// a plain stand-in gateway kept here. Init is answered for a host that accepts a TCP connection; a
// login step is accepted when its required parameters are present and non-empty and refused
// otherwise with an error code and text; an account may need further steps (rand code, SMS,
// challenge, token, renew password). A finished login gets a session id, a ticket, a virtual IP and
// the configuration texts the SDK parses.
package svpnservice;

import com.garsadex.ssl.common.ErrorCode;
import com.garsadex.ssl.common.SFError;
import com.garsadex.ssl.common.Values;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.garsadex.ssl.GarsadexAuth", isInAndroidSdk = false)
public class ShadowGarsadexAuth {
    private static final int FINISHED = 17;
    private static final int RAND_CODE = 22;
    private static final String NAME = "NamePasswordAuth.name";
    private static final String PASSWORD = "NamePasswordAuth.password";
    private static final String NEW_PASSWORD = "NamePasswordAuth.password.new";
    private static final Map<Integer, String[]> REQUIRED = new HashMap<>();
    private static final String[] GLYPHS = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001010010010",
            "111101111101111", "111101111001111"};
    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        REQUIRED.put(0, new String[] {"CertAuth.Certs.P12File", "CertAuth.Certs.PassWord"});
        REQUIRED.put(1, new String[] {NAME, PASSWORD});
        REQUIRED.put(2, new String[] {"Message.Auth.Code"});
        REQUIRED.put(6, new String[] {"Challenge.Auth.Reply"});
        REQUIRED.put(7, new String[] {"Token.Auth.Code"});
        REQUIRED.put(11, new String[] {"CodeAuth.type", "CodeAuth.info"});
        REQUIRED.put(16, new String[] {"TwfidAuth.twfid"});
        REQUIRED.put(18, new String[] {NEW_PASSWORD});
        REQUIRED.put(20, new String[] {PASSWORD, NEW_PASSWORD});
        REQUIRED.put(RAND_CODE, new String[] {"NamePasswordAuth.svpn_rand_code"});
        REQUIRED.put(2048, new String[] {"auth.ticket.key"});
    }

    /** The gateway's accounts that need further steps after their first one, by user name. */
    private static final Map<String, int[]> STEPS = new HashMap<>();
    /** Tickets the gateway has handed out, with the user each one logs in. */
    private static final Map<String, String> TICKETS = new HashMap<>();
    private static final List<Integer> FIRST_STEPS = Arrays.asList(0, 1, 11, 16, 2048);
    private static final Deque<Integer> PENDING = new ArrayDeque<>();
    private static final Map<String, String> RESULTS = new HashMap<>();
    private static boolean initialized;
    private static String user;
    private static String password;
    private static String session = "";
    private static int errorCode;
    private static String error;
    private static String challenge;

    /** Gives the gateway's account the further login steps it asks for, in order. */
    public static synchronized void account(String userName, int... nextSteps) {
        STEPS.put(userName, nextSteps);
    }

    static synchronized String session() {
        return session;
    }

    static synchronized String virtualIp(String sessionId) {
        return !session.isEmpty() && session.equals(sessionId) ? "198.18.0.2" : null;
    }

    static synchronized void setSession(String sessionId) {
        session = sessionId;
    }

    static synchronized String result(String key) {
        return RESULTS.get(key);
    }

    static synchronized void logout() {
        TICKETS.remove(RESULTS.get("auth.ticket.key"));
        RESULTS.clear();
        session = "";
        PENDING.clear();
    }

    @Implementation
    protected boolean nVpnInit(String host, int port, int timeoutSeconds) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), timeoutSeconds * 1000);
        } catch (IOException e) {
            return fail(ErrorCode.SF_ERROR_CONNECT_VPN_FAILED, SFError.getErrorDesc(ErrorCode.SF_ERROR_CONNECT_VPN_FAILED));
        }
        synchronized (ShadowGarsadexAuth.class) {
            initialized = true;
            PENDING.clear();
            errorCode = 0;
            error = null;
        }
        return true;
    }

    @Implementation
    protected int nVpnLogin(int authType, String[] keys, String[] values) {
        synchronized (ShadowGarsadexAuth.class) {
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < keys.length; i++) {
                params.put(keys[i], values[i]);
            }
            int step = authType == 1 && !PENDING.isEmpty() && PENDING.peek() == RAND_CODE ? RAND_CODE : authType;
            String[] required = REQUIRED.get(step);
            if (!initialized) {
                fail(ErrorCode.SF_ERROR_AUTH_INIT_ERROR, SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_INIT_ERROR));
                return -1;
            }
            if (PENDING.isEmpty() ? !FIRST_STEPS.contains(step) : PENDING.peek() != step) {
                fail(ErrorCode.SF_ERROR_AUTH_TYPE_UNSPPORT, SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_TYPE_UNSPPORT));
                return -1;
            }
            for (String key : required) {
                if (params.get(key) == null || params.get(key).isEmpty()) {
                    fail(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY, SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
                    return -1;
                }
            }
            if (PENDING.isEmpty()) {
                user = step == 2048 ? TICKETS.get(params.get("auth.ticket.key"))
                        : params.get(required[step == 11 ? 1 : 0]);
                if (user == null) {
                    fail(ErrorCode.SF_ERROR_OTHER_ERROR, Values.strings.AUTH_TICKET_FAILED);
                    return -1;
                }
                password = authType == 1 ? params.get(PASSWORD) : null;
                for (int next : STEPS.getOrDefault(user, new int[0])) {
                    PENDING.add(next);
                }
            } else {
                if (step == 18 || step == 20) {
                    String current = step == 20 ? params.get(PASSWORD) : password;
                    if (params.get(NEW_PASSWORD).equals(current)) {
                        fail(ErrorCode.SF_ERROR_NEW_PASSWORD_SAME_AS_OLD, Values.strings.FORCE_CHANGE_PASSWORD_ERROR);
                        return -1;
                    }
                    password = params.get(NEW_PASSWORD);
                }
                PENDING.poll();
                challenge = null;
            }
            errorCode = 0;
            error = null;
            if (!PENDING.isEmpty()) {
                challenge = PENDING.peek() == 6 ? "challenge " + (100000 + RANDOM.nextInt(900000)) : null;
                return PENDING.peek();
            }
            session = hex();
            RESULTS.put("auth.ticket.key", hex());
            RESULTS.put("auth.ticketEnable.key", "1");
            RESULTS.put("result.loginAuth.key", "<Auth><RSA_ENCRYPT_KEY></RSA_ENCRYPT_KEY>"
                    + "<RSA_ENCRYPT_EXP>65537</RSA_ENCRYPT_EXP><EFLAG>close</EFLAG></Auth>");
            RESULTS.put("result.conf.key", "<Conf><Other><Isolation>0</Isolation><VpnLine>0</VpnLine><SSL>1</SSL>"
                    + "<AuthCipher>AES128-SHA</AuthCipher><GMMode>0</GMMode></Other>"
                    + "<LinkCipher><L3VPN>AES128-SHA</L3VPN></LinkCipher><Engine><L3VPN>0</L3VPN></Engine></Conf>");
            RESULTS.put("result.rclist.key", "<Resource><Rcs><Rc id=\"1\" name=\"intranet\" svc=\"L3VPN\""
                    + " host=\"198.51.100.1~198.51.100.254\" port=\"1~65535\" proto=\"-1\"/></Rcs>"
                    + "<Dns dnsserver=\"198.51.100.53\" filter=\"\" data=\"\"/></Resource>");
            TICKETS.put(RESULTS.get("auth.ticket.key"), user);
            return FINISHED;
        }
    }

    @Implementation
    protected int vpnGetErrorCode() {
        synchronized (ShadowGarsadexAuth.class) {
            return errorCode;
        }
    }

    @Implementation
    protected String vpnGeterr() {
        synchronized (ShadowGarsadexAuth.class) {
            return error;
        }
    }

    @Implementation
    protected String getSmsPhoneNum() {
        return "+1-555-0100";
    }

    @Implementation
    protected String getSmsCountDown() {
        return "60";
    }

    @Implementation
    protected String getChallengeMessage() {
        synchronized (ShadowGarsadexAuth.class) {
            return challenge;
        }
    }

    @Implementation
    protected String getPasswordPolicy() {
        return "The new password must not be empty and must differ from the current one.";
    }

    @Implementation
    protected int vpnRegetSmsCodeBlock() {
        synchronized (ShadowGarsadexAuth.class) {
            return !PENDING.isEmpty() && PENDING.peek() == 2 ? 0 : -1;
        }
    }

    @Implementation
    protected byte[] nVpnGetRndCode() {
        String code = String.valueOf(1000 + RANDOM.nextInt(9000));
        BufferedImage image = new BufferedImage(code.length() * 16 + 4, 28, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        for (int i = 0; i < code.length(); i++) {
            String glyph = GLYPHS[code.charAt(i) - '0'];
            for (int p = 0; p < glyph.length(); p++) {
                if (glyph.charAt(p) == '1') {
                    g.fillRect(4 + i * 16 + p % 3 * 4, 4 + p / 3 * 4, 4, 4);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            return null;
        }
        return png.toByteArray();
    }

    @Implementation
    protected boolean nChangePassword(String oldPassword, String newPassword) {
        synchronized (ShadowGarsadexAuth.class) {
            if (session.isEmpty()) {
                return fail(ErrorCode.SF_ERROR_OTHER_ERROR, Values.strings.CHANGE_PASSWORD_ILLEGAL);
            }
            if (password != null && !password.equals(oldPassword)) {
                return fail(ErrorCode.SF_ERROR_PASSWOR_INVALID, SFError.getErrorDesc(ErrorCode.SF_ERROR_PASSWOR_INVALID));
            }
            password = newPassword;
            errorCode = 0;
            error = "";
            return true;
        }
    }

    /** The stand-in tunnel carries no DNS, so the list is taken as it is. */
    @Implementation
    protected boolean nSetDnsWhiteList(String[] domains) {
        return true;
    }

    private static synchronized boolean fail(ErrorCode code, String text) {
        errorCode = code.value;
        error = text;
        return false;
    }

    private static String hex() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
