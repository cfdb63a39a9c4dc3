package com.garsadex.ssl.l3vpn.service;

import java.util.ArrayList;
import java.util.List;

/**
 * Packages allowed into the L3VPN tunnel.
 */
public class AppStore {
    private final List<String> mWhiteApps = new ArrayList<String>();

    /**
     * The holder class creates the instance on the first getInstance call.
     */
    private static final class AppStoreHolder {
        private static final AppStore INSTANCE = new AppStore();
    }

    public static AppStore getInstance() {
        return AppStoreHolder.INSTANCE;
    }

    /**
     * Returns a copy, since callers add to the list they get.
     */
    public synchronized List<String> getWhiteAppList() {
        return new ArrayList<String>(mWhiteApps);
    }

    /**
     * A null list is ignored; null and duplicate packages are skipped, first-added order is kept.
     */
    public synchronized void addWhiteAppList(List<String> packages) {
        if (packages == null) {
            return;
        }
        for (String pkg : packages) {
            if (pkg != null && !mWhiteApps.contains(pkg)) {
                mWhiteApps.add(pkg);
            }
        }
    }
}
