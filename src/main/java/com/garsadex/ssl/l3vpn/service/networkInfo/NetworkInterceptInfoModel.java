/*
 * Singleton that receives intercepted-packet callbacks, maps each packet's uid to an AppInfo and
 * logs one line per packet describing its addresses, protocol and owning app. App lookups go
 * through mUidAppCache: a miss calls AppInfo.createFromUid with the application context and stores
 * only non-null results, so clearCache makes later packets look their apps up again. The first
 * callback also schedules a delayed log upload.
 */
package com.garsadex.ssl.l3vpn.service.networkInfo;

import android.app.Application;
import android.content.Context;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.GarsadexAuthManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NetworkInterceptInfoModel implements IPacketInfoListener{
	private static final String TAG = "NetworkInterceptInfoModel";

	/**
	 * JVM class initialization of this holder builds the single instance the first time
	 * getInstance runs.
	 */
	private static final class SingletonHolder {
		private static final NetworkInterceptInfoModel INSTANCE = new NetworkInterceptInfoModel();
	}

	/**
	 * Set by the first onPacketInfoCallback and never reset, so the delayed upload is requested
	 * once.
	 */
	private boolean hasUploadLog = false;
	private Application mApplication;

	/**
	 * Keyed by uid. Writes and clear() hold mUidCacheObject; reads in onPacketInfoCallback rely on
	 * the map being concurrent.
	 */
	public Map<Integer, AppInfo> mUidAppCache = null;
	
	// 锁列表
	private Object mObject = new Object();
	private Object mUidCacheObject = new Object();

	public static final NetworkInterceptInfoModel getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private NetworkInterceptInfoModel() {
		// May still be null here; getCtx retries the lookup later.
		mApplication = GarsadexAuthManager.getInstance().getmApplication();

		if (null == mUidAppCache) {
			mUidAppCache = new ConcurrentHashMap<Integer, AppInfo>();
		} else {
			clearCache();
		}
	}

	/**
	 * Retries the application lookup on each call while it is null and returns null when none is
	 * available, which makes onPacketInfoCallback skip the app lookup for that packet.
	 */
	private Context getCtx() {
		if (mApplication == null) {
			this.mApplication = GarsadexAuthManager.getInstance().getmApplication();
		}
		if (mApplication != null) {
			return mApplication.getApplicationContext();
		}
		return null;
	}

	public void clearCache() {
		synchronized (mUidCacheObject) {
			mUidAppCache.clear();
		}
	}

	private String getPacketString(final PacketInfo packet, AppInfo appInfo) {

		// Without app info only addresses and protocol are printed; proto is the raw integer code,
		// not PacketInfo.protoStr.
		if (null == appInfo) {
			return String.format("src_ip %s port %s dst_ip %s(%s) port %s protocal %s", packet.srcHost, packet.srcPort, packet.domain,
					packet.host, packet.port, packet.proto);
		} else {
			return String.format("src_ip %s port %s dst_ip %s(%s) port %s protocal %s app_name_main %s app_name_all %s pkgs %s", packet.srcHost,
					packet.srcPort, packet.domain, packet.host, packet.port, packet.proto, appInfo.leaderAppName,
					appInfo.allAppName, appInfo.pkgs.toString());
		}
	}

	/* l3vpn 数据发送拦截器处理回调 */
	@Override
	public void onPacketInfoCallback(PacketInfo pkinfo) {
		AppInfo appinfo = null;
		// A cache hit avoids the createFromUid lookup for every later packet from the same uid.
		if (mUidAppCache.containsKey(pkinfo.uid)) {
			appinfo = mUidAppCache.get(pkinfo.uid);
		} else {
			if (null != getCtx())
				appinfo = AppInfo.createFromUid(getCtx(), pkinfo.uid);
			// Failed lookups are not cached, so the next packet from the same uid tries again.
			if (null == appinfo) {
				Log.error(TAG, "uid(%d) appinfo is null", pkinfo.uid);
			} else {
				synchronized (mUidCacheObject) {
					mUidAppCache.put(pkinfo.uid, appinfo);
				}
			}
		}

		// The packet is still logged below, just without the app fields.
		if (null == appinfo) {
			Log.info(TAG, "error, appinfo is illegal.");
		}

		Log.info(TAG, "get info " + getPacketString(pkinfo, appinfo));

		if (!hasUploadLog) {
			hasUploadLog = true;
			Log.uploadLogDelay(5);
		}
	}

	private String getCurrentTime() {
		Date tDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
		return sdf.format(tDate);
	}
}
