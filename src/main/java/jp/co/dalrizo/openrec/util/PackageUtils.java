/*
 * Reports whether a package with the given ID is installed by asking the PackageManager for its
 * application info and treating NameNotFoundException as absent.
 */
package jp.co.dalrizo.openrec.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {

	/**
	 * 指定したパッケージIDのアプリがインストールされているか判定する.
	 * @param context Context
	 * @param packageId パッケージID
	 * @return true:インストールされている, false:インストールされていない
	 */
	public static boolean isInstalled(Context context, String packageId) {
		boolean installed = false;
		try {
			PackageManager packageManager = context.getPackageManager();
			// The returned info is unused; reaching the next line means the lookup succeeded.
			packageManager.getApplicationInfo(packageId, PackageManager.GET_META_DATA);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		
		return installed;
	}

}
