/*
 * Parses XML configuration texts into one nested map per section number and serves lookups over
 * them, next to the gateway address of the session. parse builds a section's map with toMap,
 * stores it and sets the static isAbleWork flag. get returns null for every section while that
 * flag is false. The section-3 accessors go through getConf, which needs the group to be a map
 * holding string values; section 2's EFLAG is read directly. setVpnAddress stores the domain and a
 * VpnInfo, which the synchronized getters read back.
 */
package com.garsadex.ssl.service.setting;

import android.os.Build;

import com.garsadex.bugreport.logger.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Configuration of the session: the gateway's configuration texts, parsed by section (2 login
 * auth, 3 conf) into nested maps, and the gateway of the selected line. After a logout
 * (isAbleWork false) the parsed sections read as absent until the next parse.
 */
public class SystemConfiguration {
    private static final String TAG = "SystemConfiguration";
    /**
     * Static and volatile so it can be read outside the lock. Only parse sets it true here; while
     * it is false, get gives null even though mSections still holds its maps.
     */
    public static volatile boolean isAbleWork = false;

    private static final SystemConfiguration INSTANCE = new SystemConfiguration();

    /**
     * Keyed by section number; a later successful parse of the same section replaces its whole map
     * rather than merging into it.
     */
    private final Map<Integer, HashMap<String, Object>> mSections = new HashMap<>();
    private String mVpnDomain = "";
    private VpnInfo mVpnInfo = null;

    public static class VpnInfo {
        private final String mHost;
        private final int mPort;

        VpnInfo(String host, int port) {
            mHost = host;
            mPort = port;
        }

        public String getHost() {
            return mHost;
        }

        public int getPort() {
            return mPort;
        }
    }

    private SystemConfiguration() {
    }

    public static SystemConfiguration getInstance() {
        return INSTANCE;
    }

    /**
     * The children of the root element become the section's map: an element with child elements
     * or attributes becomes a HashMap, a leaf its trimmed text, repeated names an ArrayList.
     */
    public synchronized boolean parse(int section, String xml) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            // The map is stored only after parsing succeeded. The root element's own attributes
            // land in the map too, because toMap reads attributes before children.
            mSections.put(section, toMap(root));
            isAbleWork = true;
            return true;
        } catch (Exception e) {
            // Any failure, such as malformed or null XML, returns false and leaves isAbleWork and
            // the section's previous map as they were.
            Log.error(TAG, "parse section " + section + " failed", e);
            return false;
        }
    }

    public synchronized Object get(int section, String key) {
        // The value is whatever toMap stored: a String, a HashMap or an ArrayList. It is null when
        // the flag is false, the section was never parsed, or the key is missing.
        HashMap<String, Object> map = isAbleWork ? mSections.get(section) : null;
        return map == null ? null : map.get(key);
    }

    /**
     * Not locked itself; it relies on the synchronized get and gives defaultValue whenever that
     * yields null.
     */
    public Object get(int section, String key, Object defaultValue) {
        Object value = get(section, key);
        return value == null ? defaultValue : value;
    }

    /**
     * The gateway of the session: the domain the user gave and the IP and port of the selected
     * line.
     */
    public synchronized void setVpnAddress(String domain, String host, int port) {
        mVpnDomain = domain;
        mVpnInfo = new VpnInfo(host, port);
    }

    public String getConfigEFlag() {
        Object flag = get(2, "EFLAG");
        // A repeated EFLAG element becomes an ArrayList and one with children becomes a map; both
        // give "", the same as a missing value.
        return flag instanceof String ? (String) flag : "";
    }

    public synchronized String getVpnDomain() {
        return mVpnDomain;
    }

    public synchronized String getVpnHost() {
        // Gives "" until setVpnAddress has run at least once.
        return mVpnInfo == null ? "" : mVpnInfo.getHost();
    }

    public synchronized VpnInfo getVpnInfo() {
        return mVpnInfo;
    }

    public boolean isIsolationEnable() {
        return "1".equals(getConf("Other", "Isolation"));
    }

    public boolean isL3vpnServiceSupported() {
        // Depends only on the device's API level, not on any parsed section.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public boolean isVpnLineEnable() {
        return "1".equals(getConf("Other", "VpnLine"));
    }

    public String getSessionId() {
        // Read from SettingManager under "twfid.twfid", not from this class's sections; the cast
        // throws if the stored value is not a String.
        return (String) SettingManager.getInstance().get("twfid.twfid");
    }

    public String getLinkCipher(String name) {
        return getConf("LinkCipher", name);
    }

    public String getEnginValue(String name) {
        return getConf("Engine", name);
    }

    public String getGMVersion() {
        return getConf("Other", "GMVersion");
    }

    public boolean sslProtocolSupported() {
        return "1".equals(getConf("Other", "SSL"));
    }

    public String getAuthCipher() {
        return getConf("Other", "AuthCipher");
    }

    public long getGMMode() {
        try {
            // Long.parseLong(null) throws NumberFormatException, so a missing GMMode gives 0, just
            // like a non-number such as "abc".
            return Long.parseLong(getConf("Other", "GMMode"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String getConf(String group, String key) {
        Object map = get(3, group);
        // Example: section 3 parsed from <conf><Other><SSL>1</SSL></Other></conf> makes "Other"
        // the map {SSL="1"}, so getConf("Other", "SSL") is "1". A repeated Other becomes a list,
        // and a bare Other becomes a string; both give null.
        Object value = map instanceof Map ? ((Map<?, ?>) map).get(key) : null;
        return value instanceof String ? (String) value : null;
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> toMap(Element element) {
        HashMap<String, Object> map = new HashMap<>();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            map.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element child = (Element) children.item(i);
            // A child with neither child elements nor attributes becomes its trimmed text, so
            // <Isolation> 1 </Isolation> gives "1". A child with attributes becomes a map, and its
            // own text is dropped.
            Object value = hasChildElement(child) || child.getAttributes().getLength() > 0
                    ? toMap(child) : child.getTextContent().trim();
            Object previous = map.get(child.getTagName());
            // Repeats build up step by step: the first <Line> is stored as is, the second turns
            // the entry into [first, second], and a third is appended.
            if (previous == null) {
                map.put(child.getTagName(), value);
            } else if (previous instanceof ArrayList) {
                ((ArrayList<Object>) previous).add(value);
            } else {
                ArrayList<Object> list = new ArrayList<>();
                list.add(previous);
                list.add(value);
                map.put(child.getTagName(), list);
            }
        }
        return map;
    }

    /**
     * Returns on the first element child found; text and comment nodes do not count.
     */
    private static boolean hasChildElement(Element element) {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }
}
