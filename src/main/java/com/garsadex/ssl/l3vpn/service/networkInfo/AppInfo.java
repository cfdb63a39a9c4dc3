package com.garsadex.ssl.l3vpn.service.networkInfo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app(s) behind a uid: several packages share a uid when they use a shared user id.
 */
public class AppInfo {
	public String leaderAppName;
	public String allAppName;
	public List<String> pkgs;

	/**
	 * Returns null when the uid has no package.
	 */
	public static AppInfo createFromUid(Context ctx, int uid) {
		PackageManager pm = ctx.getPackageManager();
		// Null or empty when no installed package has this uid.
		String[] packages = pm.getPackagesForUid(uid);
		if (packages == null || packages.length == 0) {
			return null;
		}
		List<String> labels = new ArrayList<String>();
		for (String pkg : packages) {
			try {
				labels.add(pm.getApplicationInfo(pkg, 0).loadLabel(pm).toString());
			} catch (PackageManager.NameNotFoundException e) {
				// A package gone between the two calls keeps its package name as label, so labels
				// stays aligned with pkgs.
				labels.add(pkg);
			}
		}
		AppInfo info = new AppInfo();
		info.pkgs = Arrays.asList(packages);
		// The first package the system lists stands for the whole uid.
		info.leaderAppName = labels.get(0);
		info.allAppName = TextUtils.join(",", labels);
		return info;
	}
}
