/*
 * Lets the user pick videos from the external media store and returns them to the launching
 * activity under the video gallery result key. onCreate swaps the title image, then initGridView
 * loads every video row into UploadItem objects, builds a VideoGalleryAdapter and attaches a
 * MultiSelectController to the grid. A normal item click returns that one video immediately, while
 * the OK handler returns the adapter's chosen list, and cancel returns RESULT_CANCELED. Each
 * finish clears the adapter's cache first.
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
import android.widget.ImageView;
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

public class VideoGallaryActivity extends Activity {
	private static final String ABLE_EXTENSION_PATTERN = "\\.(png|jpg|jpeg|gif)$";
	MultiSelectController multiSelectController;
	GridView gridView;
	VideoGalleryAdapter adapter;
	List<UploadItem> uploadItemList;




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_gallery);
		// This activity uses the same layout_gallery layout as the image picker, so only the title
		// drawable is replaced here.
		ImageView imageview = (ImageView) findViewById(R.id.gallery_title);
		imageview.setImageResource(R.drawable.title_video);


		initGridView();
	}

	void initGridView(){
		gridView = (GridView) findViewById( R.id.gallery_grid );
		// Rows come back highest media id first with no filter, covering every video in the store.
		Cursor cursor=getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[]{ MediaStore.Video.Media._ID, MediaStore.Video.VideoColumns.DATA,MediaStore.Video.Media.SIZE,MediaStore.Video.VideoColumns.DISPLAY_NAME }, null, null, MediaStore.Video.Media._ID + " DESC");


		uploadItemList = new ArrayList<UploadItem>();
		try {
			// An empty cursor leaves the list empty, and the finally block closes the cursor even
			// if building an item throws.
			if (cursor.moveToFirst()) {
				do {
					UploadItem itemInfoVideo = UploadItemUtils.makeVideoUploadItem(cursor);
					uploadItemList.add(itemInfoVideo);


				} while (cursor.moveToNext());
			}
		} finally {
			CloseableUtil.closeSilently(cursor);
		}

		LazyLoader lazyLoader = new LazyLoader(new Handler());
		adapter = new VideoGalleryAdapter(getApplicationContext(), uploadItemList, lazyLoader);
		Intent intent=getIntent();
		// Without the extra, the gallery starts in multiple choice mode.
		adapter.changeChoiceMode(intent.getBooleanExtra(FileUploadInterface.EXTRA_IS_MULTI_SELECT, true) ? MultiSelectAdapter.CHOICE_MODE_MULTIPLE : MultiSelectAdapter.CHOICE_MODE_NONE);
		multiSelectController = MultiSelectController.create(gridView, adapter);

		multiSelectController.setOnNormalItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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
				// Example: with a limit of 2 and two videos chosen, a further pick made with
				// selectedState false is refused. A limit of 0 never refuses.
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
		// When nothing is chosen, a toast is shown and the activity stays open.
		if(choiceItemList.size() < 1){
			Toast.makeText(getApplicationContext(), getResources().getText(R.string.toast_empty_video_choice_list), Toast.LENGTH_SHORT).show();
			return ;
		}

		// Reusing the launch intent returns the caller's own extras together with the chosen
		// videos.
		Intent resultIntent = getIntent();
		if( resultIntent == null ) resultIntent = new Intent();
		resultIntent.putParcelableArrayListExtra(Constants.INTENT_EXTRA_KEY_VIDEO_GALLERY,choiceItemList);

		setResult(RESULT_OK, resultIntent);
		finish();
	}


	public void onCancelClick(View v){
		setResult(Activity.RESULT_CANCELED);
		finish();
	}


	@Override
	public void finish() {
		// This is called on both the OK and cancel paths before the activity closes.
		adapter.clearCache();
		super.finish();
	}
}
