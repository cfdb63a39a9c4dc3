/*
 * Holds the ticket login state (VPN address, ticket code and enable flag) in memory, backed by a
 * private SharedPreferences file in which the ticket code is kept encrypted through VpnCommon.
 * init loads the file, saveTicketInfo pulls fresh values from GarsadexAuthForward and
 * SettingManager and can persist them, and clearTicketInfo wipes both memory and file.
 * ticketAuthAvailable loads lazily on first use, guided by mInited, and answers true only when the
 * address and code are non-empty and the flag is set.
 */
package com.garsadex.ssl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.common.VpnCommon;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.service.setting.SettingManager;

public class TicketAuthManager {

    /**
     * Name of the preferences file and the keys that saveTicketInfo writes and init reads back.
     */
    private static final String TICKET_SP_NAME = "ticketInfo";
    private static final String TICKET_VPN_ADDRESS = "ticketVpnAddress";
    private static final String TICKET_ENABLE = "ticketEnable";
    private static final String TICKET_CODE = "ticketCode";
    private static final String CIPHER_SUITE = "sslCipherSuite";
    private static final String SSL_ALGOR = "sslALgor";
    private static final String GM_VERSION = "gmVersion";
    private static final String TAG = "TicketAuthManager";


    /**
     * 静态内部类单例模式
     */
    private static class SingletonHodler {
        /**
         * The class loader creates this the first time getInstance touches SingletonHodler, so the
         * instance is built once without explicit locking.
         */
        public static final TicketAuthManager INSTANCE = new TicketAuthManager();
    }


    /**
     * 获取TicketAuthManager实例
     */
    public static TicketAuthManager getInstance() {
        return SingletonHodler.INSTANCE;
    }

    private Context mContext = null;
    /**
     * True means the fields below are current; false makes ticketAuthAvailable reload them from
     * the preferences file.
     */
    private boolean mInited = false;
    private String mVpnAddress = null;
    private String mTicketCode = null;
    private boolean mTicketEnable = false;

    private TicketAuthManager() {
    }


    public String getmVpnAddress() {
        return mVpnAddress;
    }

    public String getmTicketCode() {
        return mTicketCode;
    }

    public boolean ismTicketEnable() {
        return mTicketEnable;
    }

    /**
     * A missing address reads as "" and a missing flag as false; the code is decrypted only when a
     * stored value is non-empty, otherwise mTicketCode keeps whatever it held before, which is
     * null after clearTicketInfo.
     */
    public void init(Context context) {
        mInited = true;
        // The application context is kept so the singleton never holds on to an Activity passed in
        // by a caller.
        mContext = context.getApplicationContext();
        SharedPreferences sp = mContext.getSharedPreferences(TICKET_SP_NAME, Context.MODE_PRIVATE);
        mVpnAddress = sp.getString(TICKET_VPN_ADDRESS, "");
        mTicketEnable = sp.getBoolean(TICKET_ENABLE, false);
        String encryptTicket = sp.getString(TICKET_CODE, "");
        if (!TextUtils.isEmpty(encryptTicket)) {
            mTicketCode = VpnCommon.decryptInfo(encryptTicket, mContext);
        }
    }

    public void clearTicketInfo() {
        // The in-memory state is reset even when no context is known; the stored file is cleared
        // through the context of init, a persistent save or GarsadexAuthForward. commit() writes
        // synchronously.
        mInited = false;
        mTicketEnable = false;
        mVpnAddress = null;
        mTicketCode = null;
        if (mContext == null) {
            mContext = GarsadexAuthForward.getInstance().getContext();
        }
        if (mContext != null) {
            SharedPreferences sp = mContext.getSharedPreferences(TICKET_SP_NAME, Context.MODE_PRIVATE);
            sp.edit().clear().commit();
        }
    }

    public void saveTicketInfo(boolean persistentSave) {
        Log.info(TAG, "save ticket info");
        // The enable flag becomes true only for the exact string "1"; for example "true", "0" or
        // null all give false. The address is cast from the global setting and assumed to be a
        // String.
        mTicketCode = GarsadexAuthForward.getInstance().getTicketInfo("auth.ticket.key");
        String enableTemp = GarsadexAuthForward.getInstance().getTicketInfo( "auth.ticketEnable.key");
        mVpnAddress = (String)SettingManager.getInstance().getGlobalValue("global_url");
        mTicketEnable = "1".equals(enableTemp) ;
        // The saved values are current, so ticketAuthAvailable must not reload the stored file over
        // them.
        mInited = true;

        if (persistentSave) {
            // When init has not run, the context is taken from GarsadexAuthForward. If that is also
            // null, the values stay in memory only.
            if (mContext == null) {
                mContext = GarsadexAuthForward.getInstance().getContext();
            }
            if (mContext != null) {
                SharedPreferences.Editor spEditor = mContext.getSharedPreferences(TICKET_SP_NAME, Context.MODE_PRIVATE).edit();
                // Only the ticket code is encrypted before storing; the address and the flag are
                // written as plain values.
                String encrytTicket = VpnCommon.encryptInfo(mTicketCode, mContext);
                spEditor.putString(TICKET_VPN_ADDRESS, mVpnAddress);
                spEditor.putBoolean(TICKET_ENABLE, mTicketEnable);
                spEditor.putString(TICKET_CODE, encrytTicket);
                spEditor.apply();
            }
        }
    }


    /**
     * Example: right after clearTicketInfo, mInited is false, so this reloads from the
     * just-cleared file, finds the address "", logs "VpnAddress is empty" and returns false.
     */
    public boolean ticketAuthAvailable(Context context) {

        if (!mInited) {
            init(context);
        }


        if (TextUtils.isEmpty(mVpnAddress)) {
            Log.error(TAG, "VpnAddress is empty");
            return false;
        }
        if (TextUtils.isEmpty(mTicketCode)) {
            Log.error(TAG, "mTicketCode is empty");
            return false;
        }

        return mTicketEnable;


    }

}
