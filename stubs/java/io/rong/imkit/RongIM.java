// Stand-in for RongCloud's RongIM kit (IM SDK not available here): status and logout of RongIMClient.
package io.rong.imkit;

import io.rong.imlib.RongIMClient;

public final class RongIM {
    private static final RongIM INSTANCE = new RongIM();

    private RongIM() {
    }

    public static RongIM getInstance() {
        return INSTANCE;
    }

    public RongIMClient.ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return RongIMClient.getInstance().getCurrentConnectionStatus();
    }

    public void logout() {
        RongIMClient.getInstance().logout();
    }
}
