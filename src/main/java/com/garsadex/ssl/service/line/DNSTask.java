/*
 * Resolves a collection of domain names to IP address strings on an AsyncTask worker thread, then
 * hands the result to DNSCallback from onPostExecute. mInetAddress and mAddresses carry the state
 * between the two phases.
 */
package com.garsadex.ssl.service.line;

import android.os.AsyncTask;

import com.garsadex.bugreport.logger.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DNSTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "DNSTask";
    private DNSCallback mCallback = null;
    private InetAddress mInetAddress = null;
    /**
     * Never null. It gets one host address per resolved domain, in iteration order.
     */
    private List<String> mAddresses = new ArrayList<>();
    private Collection<String> mDomains = null;

    public DNSTask(Collection<String> domains, DNSCallback callback) {
        mDomains = domains;
        mCallback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // The first name that cannot be resolved ends the loop through the catch, so one bad
            // domain fails the whole task. domains must not be null.
            for (String domain : mDomains) {
                mInetAddress = InetAddress.getByName(domain);
                if (mInetAddress != null) {
                    mAddresses.add(mInetAddress.getHostAddress());
                }
            }
        } catch (UnknownHostException e) {
            Log.error(TAG, "Unknown Host. ", e);
            return false;
        }
        return true;
    }

    /**
     * dns task finished, do the next action.
     */
    public interface DNSCallback {
        void doAfterDNSTask(boolean success, List<String> addresses);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        Log.info(TAG, "DNS parse over, result is:" + mInetAddress);
        // An empty domains collection leaves mInetAddress null, so it is reported as failure with
        // a null list.
        if (!success || mInetAddress == null || mAddresses == null) {
            mCallback.doAfterDNSTask(false, null);
        } else {
            mCallback.doAfterDNSTask(true, mAddresses);
        }
    }
}
