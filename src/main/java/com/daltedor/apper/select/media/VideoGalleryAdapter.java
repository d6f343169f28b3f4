/*
 * Backs a grid of video items whose thumbnails load lazily into an in-memory bitmap cache keyed by
 * each item's media file path. getView queues a GalleryLoadTask with the shared LazyLoader when a
 * row shows a different item, and blanks the row's image unless the cache already holds a usable
 * bitmap. The task's load fills the cache from the platform video thumbnail store, cropped to a
 * square. Its postLoad copies the cached bitmap into the row only if that position is still on
 * screen. Check marks come from the inherited selection state and are redrawn per row.
 */
package com.daltedor.apper.select.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.daltedor.apper.utils.ImageUtils;
import com.daltedor.apper.utils.LazyLoader;
import com.daltedor.apper.utils.LoaderTask;

import java.util.List;

public class VideoGalleryAdapter extends MultiSelectAdapter {

	List<UploadItem> mVideoInfoList;
	BitmapMemoryLruCache mImageCache;
	Context mContext;
	LazyLoader lazyLoader;
	float thumbSideMax;

	public VideoGalleryAdapter(Context context, List<UploadItem> data, LazyLoader lazyloader) {

		mContext = context;
		mVideoInfoList = data;
		int width = mContext.getResources().getDisplayMetrics().widthPixels;
		int height = mContext.getResources().getDisplayMetrics().heightPixels;
		// Capacity is 4 times the screen pixel count times 1.5, in whatever unit the cache
		// measures; a 1080 by 1920 screen gives 4 * 2,073,600 * 1.5 = 12,441,600. The first
		// product is computed in int before widening to double.
		mImageCache = new BitmapMemoryLruCache((int) (4 * width * height * 1.5));
		lazyLoader = lazyloader;
        // Largest thumbnail side in pixels, read from a dimension resource.
        thumbSideMax = mContext.getResources().getDimensionPixelSize(R.dimen.grid_item_width_no_padding);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid shows nothing rather than failing.
		return (mVideoInfoList == null) ? 0 : mVideoInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return (mVideoInfoList == null) ? null : mVideoInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated only when there is no recycled view to reuse.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.layout_gallery_item, parent, false);
		}

		UploadItem currentInfo = (UploadItem) getItem(position);

		// This is a reference comparison, so a load is queued whenever the view's tag is not this
		// exact item object.
		if (convertView.getTag() != currentInfo) {

			GalleryLoadTask loadTask = new GalleryLoadTask(position, currentInfo, parent);

			lazyLoader.reserveLoaderTaskFirst(loadTask);

			// A recycled row would otherwise keep showing the previous item's thumbnail, so the
			// image is cleared only when no usable bitmap is cached.
			if (!isCacheHit(currentInfo)) {
				ImageView imageView = (ImageView) convertView.findViewById(R.id.thumb_image_view);
				imageView.setImageDrawable(null);
			}


		}

		// Check visibility is refreshed on every call, including for reused views, because
		// selection can change without the item changing.
		redrawItemViewWithCheckState(convertView, position, false);


		return convertView;
	}

	/**
	 * Usable means present with positive width and height; unlike the task's checks, this does not
	 * test isRecycled.
	 */
	private boolean isCacheHit(UploadItem info) {
		Bitmap cachedImageBitmap = mImageCache.get(info.getMediaFilePath());

		if (cachedImageBitmap != null && cachedImageBitmap.getWidth() > 0 && cachedImageBitmap.getHeight() > 0) {
			return true;
		}

		return false;
	}

	public void clearCache() {
		mImageCache.evictAll();
	}


	@Override
	public void redrawItemViewWithCheckState(AdapterView parent, int position, boolean forceInvalidate) {

		if (parent == null) {
			return;
		}

		// Only positions currently laid out have a child view, and the child index is the position
		// minus the first visible position.
		final int start = parent.getFirstVisiblePosition();
		final int end = start + parent.getChildCount();

		// The upper bound is inclusive, so a position equal to end asks for index childCount.
		// getChildAt answers that with null, which the private overload then ignores.
		if (start <= position && end >= position) {
			View itemView = parent.getChildAt(position - start);
			redrawItemViewWithCheckState(itemView, position, forceInvalidate);
		}

	}
	
	private void redrawItemViewWithCheckState(View itemView, int position,
			boolean forceInvalidate) {

		if (itemView == null) {
			return;
		}
		
		boolean isCheckedItem = isItemChoosen(position);
		View checkTextView = itemView.findViewById(R.id.check_text_view);
		
		if (isCheckedItem) {
			checkTextView.setVisibility(View.VISIBLE);
		} else {
			checkTextView.setVisibility(View.GONE);
		}
		
		// Invalidation is requested only when the caller forces it.
		if (forceInvalidate) {
			checkTextView.invalidate();
		}
		
	}


	/**
	 * Carries the row position, item and grid captured at getView time; the position also serves
	 * as the handler key.
	 */
	class GalleryLoadTask implements LoaderTask {

		int position;
		UploadItem currentInfo;
		ViewGroup parent;

		public GalleryLoadTask(int position, UploadItem currentInfo, ViewGroup parent) {
			super();
			this.position = position;
			this.currentInfo = currentInfo;
			this.parent = parent;
		}

		@Override
		public void load() {
			Log.e("GalleryLoadTask", "start Image Load : " + currentInfo.getMediaFilePath());
			Bitmap resultBitmap;

			if ( currentInfo == null ) {
		    	   return;
		    }
		       
			// A valid cached bitmap means no fetch is needed.
			resultBitmap = mImageCache.get(currentInfo.getMediaFilePath());

			if (resultBitmap != null && !resultBitmap.isRecycled() &&
					resultBitmap.getHeight() > 0 && resultBitmap.getWidth() > 0) {
				Log.e("GalleryLoadTask", "cache hit : " + currentInfo.getMediaFilePath());
				return;
			}

		       final BitmapFactory.Options decodeBoundOptions = new BitmapFactory.Options();
		       decodeBoundOptions.inJustDecodeBounds = true;
		       decodeBoundOptions.inPurgeable = true;

		       try {
		    	   
		    	   long side = 512L;

                   long sourceWidth = side;
                   long sourceHeight = 384L;
		    	   int scaling = 1;
		    	   
		    	   float widthScaling = sourceWidth / thumbSideMax; 
		    	   float heightScaling = sourceHeight / thumbSideMax;
		    	   
		    	   scaling = (int) Math.max(widthScaling, heightScaling);
		    	   
		    	   if (scaling < 1) {
		    		   scaling = 1;
		    	   }
		    	   
		    	   decodeBoundOptions.inSampleSize = scaling;
		    	   decodeBoundOptions.inJustDecodeBounds = false;

                   // On devices flagged by this check no thumbnail is fetched, so resultBitmap
                   // keeps the cached value and the validity check below returns without caching.
                   if(!DeviceUtil.isCursorCloseCrashDevice()) {
                       Bitmap thumbnail = MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(),
                               currentInfo.getMediaId(), MediaStore.Images.Thumbnails.MINI_KIND, null);
                       resultBitmap = ImageUtils.cropBitmapForsquare(parent.getContext(), thumbnail); // crop 1:1
                   }
		       } catch (Exception e) {
		    	   // Any failure cancels the pending thumbnail request for this media id and
		    	   // leaves the cache unchanged.
		    	   MediaStore.Video.Thumbnails.cancelThumbnailRequest(mContext.getContentResolver(), currentInfo.getMediaId());
				   return;
		       }
		       		       
		       if (resultBitmap == null 
		    		   || resultBitmap.isRecycled()
		    		   || resultBitmap.getWidth() == 0
		    		   || resultBitmap.getHeight() == 0) {
				return;
		       }
		       
		       // Stored under the file path, the same key that isCacheHit and postLoad read.
		       mImageCache.put(currentInfo.getMediaFilePath(), resultBitmap);

		}

		@Override
		public int getHandlerKey() {
			return position;
		}

		@Override
		public void postLoad() {
			Log.e("GalleryLoadTask", "post Image Load : " + currentInfo.getMediaFilePath());

			// parent must be an AdapterView for this cast; here the end of the range is exclusive.
			final int first = ((AdapterView)parent).getFirstVisiblePosition();
			final int last = first + parent.getChildCount();
			
			Bitmap resultBitmap = mImageCache.get(currentInfo.getMediaFilePath());
			
			// Skips rows scrolled away since the task was queued: with first at 12 and 9 children,
			// positions 12 to 20 are shown, so position 25 is left alone.
			if ( position >= first && position < last 
					&& resultBitmap != null && !resultBitmap.isRecycled() ) {
					
				ImageView imageView = ((ImageView)parent.getChildAt(position - first).findViewById(R.id.thumb_image_view));
				imageView.setImageBitmap(resultBitmap);
			}

		}
		
	}
}
