/*
 * Lets the user pick images from the external media store and returns the picks to the launching
 * activity. initGridView reads every image row into UploadItem objects, builds an
 * ImageGalleryAdapter over that list and attaches a MultiSelectController to the grid. A plain
 * item click returns that single item at once, while the OK handler returns the adapter's chosen
 * list. Both paths go through returnFilePathListToParentActivity, and every finish clears the
 * adapter's thumbnail cache.
 */
package com.daltedor.apper.select.media;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.daltedor.apper.R;
import com.daltedor.apper.adapter.MultiSelectAdapter;
import com.daltedor.apper.adapter.MultiSelectController;
import com.daltedor.apper.common.Constants;
import com.daltedor.apper.fileupload.FileUploadInterface;
import com.daltedor.apper.upload.UploadItem;
import com.daltedor.apper.utils.CloseableUtil;
import com.daltedor.apper.utils.LazyLoader;
import com.daltedor.apper.utils.UploadItemUtils;

import java.util.ArrayList;
import java.util.List;

public class ImageGallaryActivity extends Activity {
	private static final String ABLE_EXTENSION_PATTERN = "\\.(png|jpg|jpeg|gif)$";
	MultiSelectController multiSelectController;
	GridView gridView;
	ImageGalleryAdapter adapter;
	List<UploadItem> uploadItemList;




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_gallery);

		initGridView();
	}

	void initGridView(){
		gridView = (GridView) findViewById( R.id.gallery_grid );
		// Rows come back highest media id first because they are sorted by _ID descending, and
		// with no selection every image row in the store is read.
		Cursor cursor=getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{ MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.DATA,MediaStore.Images.Media.SIZE,MediaStore.Images.ImageColumns.DISPLAY_NAME  }, null, null, MediaStore.Images.Media._ID + " DESC");
		uploadItemList = new ArrayList<UploadItem>();
		try {
			// An empty cursor skips the loop and leaves the list empty, and the finally block
			// closes the cursor even if building an item throws.
			if (cursor.moveToFirst()) {
				do {
					UploadItem itemInfoImage = UploadItemUtils.makeImageUploadItem(cursor);
					uploadItemList.add(itemInfoImage);


				} while (cursor.moveToNext());
			}
		} finally {
			CloseableUtil.closeSilently(cursor);
		}

		LazyLoader lazyLoader = new LazyLoader(new Handler());
		adapter = new ImageGalleryAdapter(getApplicationContext(), uploadItemList, lazyLoader);
		Intent intent=getIntent();
		// A missing extra defaults to true, so callers get multiple choice unless they pass false.
		adapter.changeChoiceMode(intent.getBooleanExtra(FileUploadInterface.EXTRA_IS_MULTI_SELECT, true) ? MultiSelectAdapter.CHOICE_MODE_MULTIPLE : MultiSelectAdapter.CHOICE_MODE_NONE);
		multiSelectController = MultiSelectController.create(gridView, adapter);

		multiSelectController.setOnNormalItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked item is wrapped in a one-element list so that a single pick uses the
				// same result path as the OK button.
				ArrayList<UploadItem> item = new ArrayList<UploadItem>();
				item.add((UploadItem)adapter.getItem(position));
				returnFilePathListToParentActivity(item);
			}
		});
		final int limitChoiceCount = intent.getIntExtra(FileUploadInterface.EXTRA_LIMIT_CHOICE_COUNT, 0);
		// blocks choosing more items than the limit; a limit of 0 or less means no limit
		multiSelectController.setChooseItemIntercepter(new MultiSelectController.ChooseItemIntercepter() {
			@Override
			public boolean onInterceptChooseItem(int position, boolean selectedState, MultiSelectAdapter adapter) {
				// Example: with a limit of 3 and three items already chosen, an attempt with
				// selectedState false returns true and is refused. With a limit of 0 the last test
				// fails, so nothing is refused.
				if( !selectedState &&
						adapter.getChoosenItemList().size() >= limitChoiceCount &&
						limitChoiceCount > 0 ){
					return true;
				}
				return false;
			}
		});

	}


	public void onOkClick(View v){
		returnFilePathListToParentActivity(adapter.getChoosenItemList());
	}



	public void returnFilePathListToParentActivity( ArrayList<UploadItem> choiceItemList ){
		// When nothing is chosen, a toast is shown and the activity stays open instead of
		// returning an empty result.
		if(choiceItemList.size() < 1){
			Toast.makeText(getApplicationContext(), getResources().getText(R.string.toast_empty_image_choice_list), Toast.LENGTH_SHORT).show();
			return ;
		}

		// The launch intent is reused as the result, so extras the caller sent come back alongside
		// the chosen list.
		Intent resultIntent = getIntent();
		if( resultIntent == null ) resultIntent = new Intent();
		resultIntent.putParcelableArrayListExtra(Constants.INTENT_EXTRA_KEY_IMAGE_GALLERY,choiceItemList);
		setResult(RESULT_OK, resultIntent);
		finish();
	}


	public void onCancelClick(View v){
		setResult(Activity.RESULT_CANCELED);
		finish();
	}


	@Override
	public void finish() {
		// This runs on both the OK and cancel paths, evicting cached thumbnails before the
		// activity closes.
		adapter.clearCache();
		super.finish();
	}
}
