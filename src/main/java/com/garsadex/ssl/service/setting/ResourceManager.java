/*
 * Holds the parsed resource list of the current session. parseRcXml runs one SAX pass over the
 * gateway's XML, collecting each Rc element's attributes as a map, plus the attributes of the last
 * Dns element. Both are swapped in only when parsing succeeds, after which isAbleWork is set. The
 * synchronized getters check isAbleWork, so clearing that flag hides the data without deleting it.
 * htmlDecode is a separate helper for entity text.
 */
package com.garsadex.ssl.service.setting;

import com.garsadex.bugreport.logger.Log;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * Resource list of the session: the resources (Rc elements) and the DNS settings (Dns element)
 * the gateway gives. After a logout (isAbleWork false) it reads as empty until the next parse.
 */
public class ResourceManager {
    private static final String TAG = "ResourceManager";
    /**
     * Every getter checks this flag, and a successful parseRcXml sets it once the new data is in
     * place.
     */
    public static volatile boolean isAbleWork = false;

    private static final ResourceManager INSTANCE = new ResourceManager();

    private List<Map<String, String>> mRcList = new ArrayList<>();
    private Map<String, String> mDnsInfo = null;

    private ResourceManager() {
    }

    public static ResourceManager getInstance() {
        return INSTANCE;
    }

    /**
     * On failure the previous list, DNS settings and flag stay as they were, because the fields
     * are assigned only after parse returns. A null xml makes StringReader throw
     * NullPointerException, which is caught here as well.
     */
    public synchronized boolean parseRcXml(String xml) {
        ResourceHandler handler = new ResourceHandler();
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
        } catch (Exception e) {
            Log.error(TAG, "parse resource list failed", e);
            return false;
        }
        mRcList = handler.mRcList;
        mDnsInfo = handler.mDnsInfo;
        isAbleWork = true;
        return true;
    }

    /**
     * The attributes of every resource (id, name, svc, host, port, proto).
     */
    public synchronized List<Map<String, String>> getRcList() {
        // Returns a new list each time, so callers can iterate while a later parse swaps the
        // field. The maps inside the list are shared, not copied.
        return isAbleWork ? new ArrayList<>(mRcList) : new ArrayList<Map<String, String>>();
    }

    public synchronized boolean containL3vpnRc() {
        // Calls the synchronized getRcList while already holding the lock. Java monitors are
        // reentrant, so this does not block.
        for (Map<String, String> rc : getRcList()) {
            if ("L3VPN".equalsIgnoreCase(rc.get("svc"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keys dnsserver (';'-separated), filter and data; null when the list has no DNS settings.
     */
    public synchronized Map<String, String> getDnsInfo() {
        // Returns the stored map itself, not a copy.
        return isAbleWork ? mDnsInfo : null;
    }

    public static class ResourceHandler extends DefaultHandler {
        private final List<Map<String, String>> mRcList = new ArrayList<>();
        private Map<String, String> mDnsInfo = null;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // qName is matched exactly and case-sensitively. With a factory that is not
            // namespace-aware, which is the default, localName can be empty, so qName is the
            // reliable name.
            if ("Rc".equals(qName)) {
                mRcList.add(toMap(attributes));
            } else if ("Dns".equals(qName)) {
                // A later Dns element replaces an earlier one.
                mDnsInfo = toMap(attributes);
            }
        }

        private static Map<String, String> toMap(Attributes attributes) {
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i < attributes.getLength(); i++) {
                // The parser has already resolved standard XML entities in these values before
                // they reach the map.
                map.put(attributes.getQName(i), attributes.getValue(i));
            }
            return map;
        }

        /**
         * Replaces HTML entities (named and numeric) by their characters; "" for null.
         */
        public static String htmlDecode(String text) {
            if (text == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder(text.length());
            int i = 0;
            while (i < text.length()) {
                // An '&' starts an entity only if a ';' appears somewhere after it, and the text
                // between them is decoded as one unit. For example, "a&lt;b" gives "a<b". An
                // unknown "&foo;", or an '&' with no ';' after it, is copied one character at a
                // time.
                int end = text.charAt(i) == '&' ? text.indexOf(';', i) : -1;
                String decoded = end > i ? decodeEntity(text.substring(i + 1, end)) : null;
                if (decoded == null) {
                    sb.append(text.charAt(i));
                    i++;
                } else {
                    sb.append(decoded);
                    // Jumps past the ';' so the entity's text is not copied a second time.
                    i = end + 1;
                }
            }
            return sb.toString();
        }

        private static String decodeEntity(String entity) {
            switch (entity) {
                case "lt":
                    return "<";
                case "gt":
                    return ">";
                case "amp":
                    return "&";
                case "quot":
                    return "\"";
                case "apos":
                    return "'";
                case "nbsp":
                    return " ";
                default:
                    break;
            }
            try {
                if (entity.startsWith("#x") || entity.startsWith("#X")) {
                    // Hex form: "&#x41;" gives "A".
                    return new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
                }
                if (entity.startsWith("#")) {
                    // Decimal form: "&#65;" gives "A". Code points above U+FFFF become a surrogate
                    // pair through toChars.
                    return new String(Character.toChars(Integer.parseInt(entity.substring(1))));
                }
            } catch (IllegalArgumentException e) {
                // Catches both NumberFormatException from parseInt and the exception toChars
                // throws for an out-of-range code point. Returning null makes htmlDecode copy the
                // '&' literally.
                return null;
            }
            // Unknown named entities also return null and stay in the text as written.
            return null;
        }
    }
}
