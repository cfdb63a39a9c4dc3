/*
 * Builds a network allow list from the EMM section of the system configuration.
 * getNetWorkWhiteList walks the NetworkWhiteList rules and keeps only hosts the server marked as
 * resolved. It parses each kept host through handleHost into AllowType entries, and handleHost
 * also records domain-to-address groupings in ip2Dns. Both lists belong to the singleton and are
 * cleared at the start of every getNetWorkWhiteList call, so getIp2Dns re-runs the whole parse to
 * refill them.
 */
package com.garsadex.ssl.l3vpn.service;

import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.setting.ResourceManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NetworkWhiteListParser {
    private SystemConfiguration sysConf = SystemConfiguration.getInstance();
    private static final String TAG = "NetworkWhiteListParser";
    private static final String IS_RESOLVED = "1";
    /**
     * Returned to callers by reference, so a list they keep is emptied and refilled by the next
     * parse.
     */
    private List<AllowType> netWorkWhiteLists = new ArrayList<>();
    /**
     * One single-entry map per domain:address-list rule, mapping the domain to its List<String> of
     * trimmed addresses.
     */
    private List<Map<String, Object>> ip2Dns = new ArrayList<>();
    private NetworkWhiteListParser() {
    }

    /**
     * Holder idiom: class initialization creates the instance once, when getInstance first touches
     * this class.
     */
    private static class InstanceHolder {
        static final NetworkWhiteListParser INSTANCE = new NetworkWhiteListParser();
    }

    public static NetworkWhiteListParser getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public List<AllowType> getNetWorkWhiteList() {
        netWorkWhiteLists.clear();
        ip2Dns.clear();
        // Returns null, not an empty list, when the EMM section or its NetworkWhiteList map is
        // absent; the casts require both values to be HashMaps.
        HashMap<String, Object> emm = (HashMap<String, Object>) sysConf.get(
            3, "EMM");
        if (emm == null) {
            return null;
        }
        HashMap<String, Object> networkWhitelistMap = (HashMap<String, Object>) emm
                .get("NetworkWhiteList");
        if (networkWhitelistMap == null) {
            return null;
        }
        Set<Map.Entry<String, Object>> entries = networkWhitelistMap.entrySet();
        for (Map.Entry<String, Object> entry :
            entries) {
            if (entry.getKey() != null) {
                if (entry.getKey().equals("rule")) {
                    ArrayList<HashMap<String, Object>> values = new ArrayList<>();
                    Object rules = entry.getValue();
                    // A lone rule arrives as a map and several as a list, so both are put into
                    // values.
                    if (rules instanceof Map) {
                        values.add((HashMap<String, Object>) rules);
                    } else if (rules instanceof List) {
                        values.addAll((ArrayList<HashMap<String, Object>>) rules);
                    } else {
                        // Any other value type ends the loop over all remaining entries, not just
                        // this one.
                        break;
                    }
                    int size = values.size();
                    for (int i = 0; i < size; ++i) {
                        HashMap<String, Object> rule = values.get(i);
                        String host = (String) rule.get("host");
                        String isResolved = (String) rule.get("is_resolved");
                        // Only the exact string "1" counts as resolved; a missing or different
                        // flag logs the host and skips it.
                        if (!TextUtils.isEmpty(isResolved) && IS_RESOLVED.equals(isResolved)) {
                            List<AllowType> allowType = handleHost(host);
                            netWorkWhiteLists.addAll(allowType);
                        } else  {
                            Log.debug(TAG, "Server resolves DNS(whitelist) failed, host is %s", host);
                        }
                    }
                }
            }
        }
        return netWorkWhiteLists;
    }

    /**
     * 处理网络访问限制的写入, 将服务端下发的规则解析成对应的对象返回, 下发的数据可能有以下格式:
     * 1.单个ip或域名, 直接保存 2.10.10.1.1~10.10.10.10 ip范围格式,
     * 用~分隔开来,因为并没规范,可能会有空格
     * 3.域名:ip1,ip2,ip3 域名与ip用":"隔开,ip之间用","隔开,
     * 此时将域名与ip列表作为一对存入ip2Dns
     */
    public List<AllowType> handleHost(String host) {
        String ipStr = ResourceManager.ResourceHandler.htmlDecode(host);
        List<AllowType> allowTypes = new ArrayList<>();
        if (ipStr.equals("")) {
            return allowTypes;
        }
        // Escapes each percent sign not followed by a digit: "a%b" becomes "a%25b" and a trailing
        // "x%" becomes "x%25", while "%2" is kept. Trimming afterwards lets whitespace-only input
        // return an empty list.
        ipStr = ipStr.replaceAll("%([^\\d]|$)", "%25$1").trim();
        if (ipStr.equals("")) {
            return allowTypes;
        }
        // A colon picks the format: without one the text is a single host or a range, with one it
        // is a domain followed by addresses.
        if (ipStr.indexOf(":") == -1) { // 当没有":"的时候,可能为ip或域名
            int temp = ipStr.indexOf("~");
            if (temp == -1) { // 直接放进去
                AllowType allowType = new AllowType(ipStr);
                allowTypes.add(allowType);
            } else { // ip范围格式
                // 将混乱的ip分离,去掉空格
                String[] ips = ipStr.split("~");
                int len = ips.length;
                if (len != 2) { // 格式不对
                    Log.info(TAG, "ip resource is invalid! do not contain char ~");
                    return allowTypes;
                }
                for (int i = 0; i < len; i++) {
                    ips[i] = ips[i].trim();
                }
                AllowType allowType = new AllowType(ips[0], ips[1]);
                allowTypes.add(allowType);
            }
        } else { // 有":"的时候,ip2dns存放格式是域名:ip1,ip2
            // 此种情况域名:ip数组,添加到列表中
            String[] domainIPs = ipStr.split(":");
            // A second colon, as in a port or an IPv6 address, makes the split longer than two and
            // rejects the whole host.
            if (domainIPs.length != 2) { // 格式错误
                Log.info(TAG, "invalid format for domain ips!");
                return allowTypes;
            }
            String domain = domainIPs[0]; // 域名
            HashMap<String, Object> temp = new HashMap<>();
            List<String> ipListTemp = new ArrayList<>();
            String[] ips = domainIPs[1].split(",");
            int size = ips.length;
            for (int i = 0; i < size; ++i) {
                // 更新网络白名单
                ips[i] = ips[i].trim();
                AllowType allowType = new AllowType(ips[i]);
                allowTypes.add(allowType);
                ipListTemp.add(ips[i]);
            }
            // Appended, not merged, so a domain seen twice gets two separate maps.
            temp.put(domain, ipListTemp);
            ip2Dns.add(temp);
        }
        return allowTypes;
    }

    /**
     * 获取网络白名单里面域名与ip的对应配置
     */
    public List<Map<String, Object>> getIp2Dns() {
        // The returned list is discarded; the call only clears and rebuilds ip2Dns from the
        // current configuration.
        getNetWorkWhiteList();
        return ip2Dns;
    }

}
