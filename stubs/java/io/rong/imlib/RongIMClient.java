// Stand-in for RongCloud's RongIMClient (IM server not reachable here): a local connection state. connect refuses
// an empty token through onTokenIncorrect, otherwise connects as the user the token names (the token itself, no
// server being here to map it) and answers onSuccess on the main thread.
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class RongIMClient {
    private static final RongIMClient INSTANCE = new RongIMClient();
    private volatile String userId;

    private RongIMClient() {
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    public static RongIMClient connect(String token, ConnectCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (TextUtils.isEmpty(token)) {
            INSTANCE.userId = null;
            main.post(callback::onTokenIncorrect);
        } else {
            INSTANCE.userId = token;
            main.post(() -> callback.onSuccess(token));
        }
        return INSTANCE;
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return userId != null ? ConnectionStatusListener.ConnectionStatus.CONNECTED
                : ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    }

    public void logout() {
        userId = null;
    }

    public abstract static class ConnectCallback {
        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);

        public abstract void onTokenIncorrect();
    }

    /** No error is ever reported here. */
    public enum ErrorCode {
    }

    public interface ConnectionStatusListener {
        /**
         * Only these two states exist here; RongCloud's enum also has others, such as CONNECTING.
         */
        enum ConnectionStatus {
            CONNECTED(0),
            DISCONNECTED(2);

            private final int value;

            ConnectionStatus(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }
    }
}
