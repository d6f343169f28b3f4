/*
 * Closes a cursor if one is given and ignores any exception the close throws.
 */
package com.daltedor.apper.utils;

import android.database.Cursor;

public class CloseableUtil {
	public static void closeSilently(Cursor cursor) {
		if (cursor == null)
			return;
		try {
			cursor.close();
		} catch (Exception e) {
		}
	}
}
