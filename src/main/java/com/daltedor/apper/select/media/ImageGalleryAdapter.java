/*
 * Supplies grid cells for the image gallery and fills their thumbnails through a LazyLoader.
 * getView reuses or inflates a cell, queues a GalleryLoadTask for its item, and blanks the image
 * when the bitmap is not cached yet. The task's load decodes a thumbnail-sized bitmap and stores
 * it in the LRU cache, keyed by file path. postLoad then puts the cached bitmap into the cell only
 * if that position is still on screen. Check marks follow the MultiSelectAdapter choice state
 * through the redraw methods.
 */
package com.daltedor.apper.select.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.daltedor.apper.R;
import com.daltedor.apper.adapter.MultiSelectAdapter;
import com.daltedor.apper.cache.BitmapMemoryLruCache;
import com.daltedor.apper.upload.UploadItem;
import com.daltedor.apper.utils.DeviceUtil;
import com.daltedor.apper.utils.LazyLoader;
import com.daltedor.apper.utils.LoaderTask;

import java.util.List;

public class ImageGalleryAdapter extends MultiSelectAdapter {

	Context mContext;
	List<UploadItem> mImageInfoList;
	BitmapMemoryLruCache mImageCache;

	LazyLoader lazyLoader;

	/**
	 * Side length in pixels of a square grid cell, used both to pick the sample size and as the
	 * crop size.
	 */
	float thumbSideMax;

	public ImageGalleryAdapter(Context context,List<UploadItem> imageInfoList, LazyLoader lazyLoader){
		mContext = context;
		mImageInfoList = imageInfoList;
		int maxMemWidthSize = context.getResources().getDisplayMetrics().widthPixels;
		int maxMemHeightSize = context.getResources().getDisplayMetrics().heightPixels;
		// The size is screen width times 4 times height, scaled by 1.5; a 1080x1920 display gives
		// 1080*4*1920*1.5 = 12,441,600.
		int cacheSize = (int) (maxMemWidthSize * 4 * maxMemHeightSize * 1.5);
		mImageCache = new BitmapMemoryLruCache(cacheSize);
		this.lazyLoader = lazyLoader;

		thumbSideMax = context.getResources().getDimensionPixelSize(R.dimen.grid_item_width_no_padding);
	}

	@Override
	public int getCount() {
		return mImageInfoList == null ? 0 : mImageInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mImageInfoList == null ? null : mImageInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {	

		View resultItemView = convertView;
		if( resultItemView == null ){
			LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			resultItemView = vi.inflate(R.layout.layout_gallery_item, parent, false);
		}

		Object tag = resultItemView.getTag();
		UploadItem currentInfo = (UploadItem)getItem(position);
		// A cell whose tag differs from the item it now shows gets a new load task. Its old bitmap
		// is cleared unless the new one is already cached, so a recycled cell does not show
		// another item's image in the meantime.
		if( tag != currentInfo ){
			LoaderTask loadTask = new GalleryLoadTask(position, currentInfo, parent);
			lazyLoader.reserveLoaderTaskFirst(loadTask);

			if( !isCacheHit( currentInfo )){
				((ImageView)resultItemView.findViewById(R.id.thumb_image_view)).setImageDrawable(null);
			}
		}

		redrawItemViewWithCheckState(resultItemView, position, false);
		return resultItemView;
	}

	private boolean isCacheHit( UploadItem currentInfo ){
		Bitmap cacheBitmap = mImageCache.get(currentInfo.getMediaFilePath());
		return cacheBitmap != null && cacheBitmap.getWidth() > 0 && cacheBitmap.getHeight() > 0;
	}

	private int getOrientation(UploadItem currentInfo) {
		int rotate = 0;
		Cursor cursor = null;
		try {
			ContentResolver contentResolver = this.mContext.getContentResolver();

			final String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
			cursor = MediaStore.Images.Media.query(
					contentResolver, 
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					orientationColumn,
					MediaStore.Images.Media._ID + "=?",
					new String[]{""+currentInfo.getMediaId()},
					null
					);

			if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
				rotate = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return rotate;
	}

	public void clearCache(){
		mImageCache.evictAll();
	}

	public void redrawItemViewWithCheckState(AdapterView parent, int position, boolean checked){
		if( parent == null ) return ;
		int firstVisiblePosition = parent.getFirstVisiblePosition();
		// This is one past the last visible position. If position equals it, getChildAt returns
		// null and the private overload returns without drawing.
		int lastVisiblePosition = firstVisiblePosition + parent.getChildCount();
		if( firstVisiblePosition <= position && lastVisiblePosition >= position ){
			// Child views are indexed from the first visible cell, so position 12 with first
			// visible position 10 is child 2.
			int convertViewIndex = position - firstVisiblePosition;
			View itemView = parent.getChildAt(convertViewIndex);
			redrawItemViewWithCheckState(itemView, position, checked);
		}
	}

	private void redrawItemViewWithCheckState(View itemView, int position, boolean checked){
		if( itemView == null ) return ;
		// The check view's visibility follows the adapter's choice state, not the checked
		// argument, which only decides whether to invalidate.
		boolean isChoosen = isItemChoosen(position);
		View checkBg = itemView.findViewById(R.id.check_text_view);
		if( isChoosen ){
			checkBg.setVisibility(View.VISIBLE);
		}else{
			checkBg.setVisibility(View.GONE);
		}
		if( checked ){
			checkBg.invalidate();
		}

	}


	/**
	 * One unit of background work for a grid cell: load builds and caches the bitmap, and postLoad
	 * applies it to the view.
	 */
	class GalleryLoadTask implements LoaderTask {

		int position;
		UploadItem currentInfo;
		ViewGroup parent;

		public GalleryLoadTask( int position, UploadItem currentInfo, ViewGroup parent){
			this.position = position;
			this.currentInfo = currentInfo;
			this.parent = parent;
		}

		public void load() {
			Log.e("GalleryLoadTask", "start Image Load : " + currentInfo.getMediaFilePath());

			if( currentInfo == null ) return ;
			// A usable cached bitmap means nothing needs decoding, and postLoad will still read it
			// from the cache.
			Bitmap cacheBitmap = mImageCache.get(currentInfo.getMediaFilePath());
			if( cacheBitmap != null && !cacheBitmap.isRecycled() && cacheBitmap.getHeight() > 0 && cacheBitmap.getWidth() > 0 ){
				Log.e("GalleryLoadTask", "cache hit : " + currentInfo.getMediaFilePath());
				return ;
			}

			Bitmap resultItem = cacheBitmap;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inPurgeable = true;
			try { 
				float overWideDim = 512;
				// Sizes for a 512 by 384 source. With a 150 px cell, max(3.41, 2.56) truncates to
				// 3, and cells of 512 px or more give 0, which is raised to 1 below.
				int inSampleSize = (int) Math.max(overWideDim / thumbSideMax, 384 / thumbSideMax);
				if(inSampleSize < 1) inSampleSize = 1;

				options.inSampleSize = inSampleSize;
				options.inJustDecodeBounds = false;

				// On devices flagged by DeviceUtil.isCursorCloseCrashDevice, the media-store
				// thumbnail call is skipped, so the file decode below runs whenever the cache
				// lookup gave null.
				if(!DeviceUtil.isCursorCloseCrashDevice()){
					resultItem = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(),
							currentInfo.getMediaId(),  MediaStore.Images.Thumbnails.MINI_KIND, options);
				}

				// fall back to decoding the original file when no thumbnail is available
				if( resultItem == null ){
					Log.e("GalleryLoadTask", "has no thumbnail : " + currentInfo.getMediaFilePath());
					// A bounds-only pass reads the image size without allocating pixels, and the
					// method returns when the file yields no size.
					options.inJustDecodeBounds = true;
					options.inSampleSize = 1;
					BitmapFactory.decodeFile(currentInfo.getMediaFilePath(), options);
					if( options.outWidth <= 0 || options.outHeight <= 0 ){
						return ;
					}
					long overWidth = options.outWidth;
					long overHeight = options.outHeight;
					// The sample size comes from the larger side ratio: a 4000x3000 file in a 150
					// px cell gives max(26.7, 20), truncated to 26.
					inSampleSize = (int) Math.max(overWidth / thumbSideMax, overHeight / thumbSideMax);
					if( inSampleSize < 1) inSampleSize = 1;

					options.inSampleSize = inSampleSize;
					options.inJustDecodeBounds = false;
					resultItem = BitmapFactory.decodeFile(currentInfo.getMediaFilePath(), options);
				}

				if( resultItem == null ){
					Log.e("GalleryLoadTask", "has no bitmap : " + currentInfo.getMediaFilePath());
					return ;
				}

				// The bitmap is center-cropped and scaled to a thumbSideMax square, and when a new
				// bitmap comes back the source is recycled to free its pixels.
				Bitmap extractedItem = ThumbnailUtils.extractThumbnail(resultItem, (int)thumbSideMax, (int)thumbSideMax);
				if( extractedItem != resultItem ){
					resultItem.recycle();
					resultItem = extractedItem;
				}
			} catch( Exception e ) {
				// Any failure cancels the pending media-store thumbnail request for this id and
				// caches nothing.
				MediaStore.Images.Thumbnails.cancelThumbnailRequest(mContext.getContentResolver(), currentInfo.getMediaId());
				return ;
			}

			if( resultItem == null || resultItem.isRecycled() || resultItem.getWidth() == 0 || resultItem.getHeight() == 0 ){
				return ;
			}
			mImageCache.put(currentInfo.getMediaFilePath(), resultItem);
		}

		@Override
		public int getHandlerKey() {
			// The key is the grid position, not the media item.
			return position;
		}

		public void postLoad(){
			Log.e("GalleryLoadTask", "post Image Load : " + currentInfo.getMediaFilePath());

			int firstVisiblePosition = ((AdapterView)parent).getFirstVisiblePosition();
			int viewSize = parent.getChildCount();
			Bitmap cacheBitmap = mImageCache.get(currentInfo.getMediaFilePath());
			// The visible range runs from the first visible position up to that plus the child
			// count minus one. With first 10 and 6 children, positions 10 to 15 qualify, so a cell
			// scrolled away is left to its new item's task.
			if( position >= firstVisiblePosition && position < firstVisiblePosition + viewSize && cacheBitmap != null && !cacheBitmap.isRecycled() ){
				int convertViewIndex = position - firstVisiblePosition;
				View itemView = parent.getChildAt(convertViewIndex);
				ImageView imageView = (ImageView)itemView.findViewById(R.id.thumb_image_view);
				imageView.setImageBitmap(cacheBitmap);
			}
		} 



	}
}
