/*
 * Describes one file chosen for upload: its name, absolute path, type string, size and media store
 * id. An item is built from a File, from a media id and type, or from a Parcel. Parcel writing and
 * reading use the same field order, so both must change together. The class also formats the size
 * for display and fetches a micro thumbnail from the media store by id.
 */
package com.daltedor.apper.upload;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.daltedor.apper.R;
import com.daltedor.apper.common.Constants;

import java.io.File;

public class UploadItem implements Parcelable {
	
	private static final String TAG = "UploadItem";
	private String mediaFileName;
	private String mediaFilePath;
	private String mediaFileType;
	private long mediaFileSize;
    private long mediaId;
	
	public static final int fileIcon = R.drawable.document;
	
	public static Parcelable.Creator<UploadItem> getCreator() {
		return CREATOR;
	}

	public static final Parcelable.Creator<UploadItem> CREATOR = new Parcelable.Creator<UploadItem>() {
		@Override
		public UploadItem createFromParcel(Parcel source) {
			return new UploadItem(source);
		}

		@Override
		public UploadItem[] newArray(int size) {
			return new UploadItem[size];
		}

	};


	@Override
	public int describeContents() {
		return 0;
	}
	
	public UploadItem() {
		
	}
	
	public UploadItem(Parcel sourceParcel){
		super();
		readFromParcel(sourceParcel);
	}

	public UploadItem(File file) {
		super();
		setMediaFile(file);
	}

	/**
	 * Fills name, path and size only; type and media id keep whatever values they had, which are
	 * the defaults for a new item.
	 */
	public void setMediaFile(File file) {
		this.mediaFileName = file.getName();
		this.mediaFilePath = file.getAbsolutePath();
		// The stored size is in bytes, as the media store gives it.
		this.mediaFileSize = file.length();
	}

	/**
	 * Name and size stay unset, and a size of 0 displays as "1 K".
	 */
	public UploadItem(long mediaId, String mediaFileType, String mediaFilePath) {
		super();
		this.mediaId = mediaId;
		this.mediaFileType = mediaFileType;
		this.mediaFilePath = mediaFilePath;
	}
	
	public UploadItem(long mediaId, String mediaFileType) {
		super();
		this.mediaId = mediaId;
		this.mediaFileType = mediaFileType;
	}

	@Override
	public void writeToParcel(Parcel destinationParcel, int flags) {
		// Field order here must match readFromParcel exactly, because Parcel values are read back
		// by position.
		destinationParcel.writeString(this.mediaFileName);
		destinationParcel.writeString(this.mediaFilePath);
		destinationParcel.writeString(this.mediaFileType);
		destinationParcel.writeLong(this.mediaFileSize);		
		destinationParcel.writeLong(this.mediaId);		
	}

    public void readFromParcel(Parcel sourceParcel) {
    	
    	this.mediaFileName 	= sourceParcel.readString();
    	this.mediaFilePath 	= sourceParcel.readString();
    	this.mediaFileType 	= sourceParcel.readString();
    	this.mediaFileSize 	= sourceParcel.readLong();
    	this.mediaId 	= sourceParcel.readLong();
    }

	public String getMediaFileName() {
		return mediaFileName;
	}

	public void setMediaFileName(String mediaFileName) {
		this.mediaFileName = mediaFileName;
	}

	public String getMediaFilePath() {
		return mediaFilePath;
	}

	public void setMediaFilePath(String mediaFilePath) {
		this.mediaFilePath = mediaFilePath;
	}

	public String getMediaFileType() {
		return mediaFileType;
	}

	public void setMediaFileType(String mediaFileType) {
		this.mediaFileType = mediaFileType;
	}
	
	public long getMediaFileSize() {
		return mediaFileSize;
	}
	
	public String getMediaFileSizeText() {
		// Integer division truncates: 5,500,000 bytes gives 5 M, and exactly 1,048,576 fails the
		// strict test and gives 1024 K. Anything up to 1024, including 0, shows 1 K.
		if (mediaFileSize > 1048576){
			return mediaFileSize/1024/1024 + " M";
		} else if (mediaFileSize > 1024){
			return mediaFileSize/1024 + " K";
		} else {
			return  "1 K";
		} 
	}

	public void setMediaFileSize(long mediaFileSize) {
		this.mediaFileSize = mediaFileSize;
	}

    public long getMediaId() {
		return mediaId;
	}

	public void setMediaId(long mediaId) {
		this.mediaId = mediaId;
	}

    public Bitmap getThumbnailBitmap(ContentResolver contentResolver) {
        final long originId = getMediaId();
        Bitmap thumbnail;

        // Only the image type constant picks the image store; any other type, including null, is
        // looked up as a video. Both lookups ask for MICRO_KIND.
        if (Constants.FILE_TYPE_IMAGE.equals(getMediaFileType()))
            thumbnail = MediaStore.Images.Thumbnails.getThumbnail(contentResolver,
                    originId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
        else
            thumbnail = MediaStore.Video.Thumbnails.getThumbnail(contentResolver,
                    originId, MediaStore.Images.Thumbnails.MICRO_KIND, null);

        return thumbnail;
    }
}
