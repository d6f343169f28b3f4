/*
 * Builds UploadItem objects from the current row of a MediaStore cursor, with one method for
 * images and one for videos. Each reads the row id, file path, size and display name, tags the
 * item with the matching Constants file type, and logs id, path and size at debug level. The
 * cursor must already be on a row, and its projection must include these four columns, since
 * getColumnIndex gives -1 for a missing one.
 */
package com.daltedor.apper.utils;

import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.daltedor.apper.common.Constants;
import com.daltedor.apper.upload.UploadItem;

public class UploadItemUtils {
	private static final String TAG = "UploadItemUtils";

	public static UploadItem makeImageUploadItem(Cursor cur) {
		long imageId = cur.getLong(cur
				.getColumnIndex(MediaStore.Images.Media._ID));
		String imagePath = cur.getString(cur
				.getColumnIndex(MediaStore.Images.Media.DATA));
		long imageSize = cur.getLong(cur
				.getColumnIndex(MediaStore.Images.Media.SIZE));
		// The constructor takes id, type and path; size and display name are set afterwards.
		UploadItem item = new UploadItem(imageId,
				Constants.FILE_TYPE_IMAGE, imagePath);
		item.setMediaFileSize(imageSize);
		item.setMediaFileName(cur.getString(cur
				.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));

		Log.d(TAG, "makeUploadItem.imageId=" + imageId);
		Log.d(TAG, "makeUploadItem.imagePath=" + imagePath);
		Log.d(TAG, "makeUploadItem.imageSize=" + imageSize);

		return item;
	}

	public static UploadItem makeVideoUploadItem(Cursor cur) {
		long videoId = cur.getLong(cur
				.getColumnIndex(MediaStore.Video.Media._ID));
		String videoPath = cur.getString(cur
				.getColumnIndex(MediaStore.Video.Media.DATA));
		long videoSize = cur.getLong(cur
				.getColumnIndex(MediaStore.Video.Media.SIZE));
		// Same steps as the image case, using the MediaStore.Video column constants and the video
		// file type.
		UploadItem item = new UploadItem(videoId,
				Constants.FILE_TYPE_VIDEO, videoPath);
		item.setMediaFileSize(videoSize);
		item.setMediaFileName(cur.getString(cur
				.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)));

		Log.d(TAG, "makeUploadItem.videoId=" + videoId);
		Log.d(TAG, "makeUploadItem.videoPath=" + videoPath);
		Log.d(TAG, "makeUploadItem.videoSize=" + videoSize);

		return item;
	}

}
