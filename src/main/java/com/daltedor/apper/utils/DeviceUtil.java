/*
 * Flags devices whose model or product name contains one fixed string and that run API level 15 or
 * lower.
 */
package com.daltedor.apper.utils;

import android.os.Build;

public class DeviceUtil {
	public static boolean isCursorCloseCrashDevice() {
		if (Build.MODEL.toUpperCase().contains("SHW-M250")
				|| Build.PRODUCT.toUpperCase().contains("SHW-M250")) {
			if (Build.VERSION.SDK_INT <= 15) {
				return true;
			}
		}
		return false;
	}
}
