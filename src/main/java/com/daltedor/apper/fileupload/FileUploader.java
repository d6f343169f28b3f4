/*
 * Lets JavaScript in a web page pick images and upload them, then hands the server reply back to
 * the page. executeFileUpload stores the upload URL and callback name, then opens the gallery
 * picker on the UI thread. The picker's result Intent must then be passed to
 * onSelectedFilePathList, which turns it into UploadItems and calls ImageUploadRequester. The
 * stored URL and callback are read only at that later step, so a second executeFileUpload before
 * the result arrives overrides them.
 */
package com.daltedor.apper.fileupload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.volley.Response;
import com.daltedor.apper.common.Constants;
import com.daltedor.apper.http.ImageUploadRequester;
import com.daltedor.apper.select.media.ImageGallaryActivity;
import com.daltedor.apper.upload.UploadItem;
import com.daltedor.apper.utils.CloseableUtil;

import java.io.File;
import java.util.ArrayList;

public class FileUploader implements FileUploadInterface {

    private static final String TAG = "FileUploader";

    /**
     * Must be an Activity, because the picker is started with startActivityForResult on it after a
     * cast.
     */
    Context mContext;
    /**
     * Set by executeFileUpload and read when the picker result reaches onSelectedFilePathList.
     */
    String uploadPostUrl;
    String jsSuccessCallback;
    WebView webView;

    FileUploader(Context context,WebView webView) {
        this.mContext = context;
        this.webView = webView;

    }

    /**
     * As a JavascriptInterface method this runs on a WebView background thread, which is why
     * onShowFileChooser posts its work to the view.
     */
    @JavascriptInterface
    @Override
    public void executeFileUpload(boolean isMultiUpload,int maxUploadCount,String webPostRequestUrl, String jsCallbackFunctionName, String uploadParam) {
        uploadPostUrl = webPostRequestUrl;
        jsSuccessCallback = jsCallbackFunctionName;
        onShowFileChooser(isMultiUpload, maxUploadCount, jsCallbackFunctionName, uploadParam);
    }

    void onShowFileChooser(final boolean isMultiUpload,final int maxUploadCount,final String jsSuccessCallback,final String uploadParam){

        // Without a WebView no picker opens, although the URL and callback have already been
        // stored.
        if (webView == null)
            return;
        // Posting to the WebView moves the startActivityForResult call onto the UI thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = (Activity) mContext;
                Intent i = new Intent(activity.getApplicationContext(),ImageGallaryActivity.class);
                i.putExtra(EXTRA_IS_MULTI_SELECT,isMultiUpload);
                i.putExtra(EXTRA_LIMIT_CHOICE_COUNT,maxUploadCount);
                // The result returns to the Activity's onActivityResult under
                // REQUEST_FILE_CHOOSER.
                activity.startActivityForResult(i,FileUploadInterface.REQUEST_FILE_CHOOSER);
            }
        });

    }

    @Override
    public void onSelectedFilePathList(Intent intent) {
        if (intent == null)
            return;
        ArrayList<String> filePathList = intent.getStringArrayListExtra(EXTRA_FILE_CHOOSE_LIST);
        // When the picker returned no path list, this falls back to the single content URI in
        // getData and resolves it to a file path through the MediaStore DATA column.
        if (filePathList == null || filePathList.size() < 1) {
            filePathList = new ArrayList<String>();
            Uri uri = null;
            if (intent.getData() != null) {
                uri = intent.getData();
                Cursor cursor = webView.getContext().getContentResolver().query(uri,
                        new String[]{Media.DATA}, null, null, null);

                try {
                    // Only the first row is used, and a failure is logged with the list left
                    // empty.
                    if (cursor.moveToFirst()) {
                        String filePath = cursor.getString(cursor.getColumnIndex(Media.DATA));
                        filePathList.add(filePath);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "no file for " + uri, e);
                } finally {
                    CloseableUtil.closeSilently(cursor);
                }
            }

        }
        if (!filePathList.isEmpty())
            Log.e(TAG, filePathList.get(0));
        // Items passed ready-made in the gallery extra come first, and the path-based items are
        // appended after them.
        ArrayList<UploadItem> uploadItemList = intent.getParcelableArrayListExtra(Constants.INTENT_EXTRA_KEY_IMAGE_GALLERY);
        if (uploadItemList == null)
            uploadItemList = new ArrayList<UploadItem>();
        for (String filePath : filePathList)
            uploadItemList.add(new UploadItem(new File(filePath)));
        // When nothing was picked no request is made, so the JavaScript callback is never called.
        if (uploadItemList.isEmpty())
            return;
        ImageUploadRequester.requestImageUpload(mContext, uploadPostUrl, uploadItemList, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The raw reply is pasted in as the argument, e.g. callback onDone and reply
                // {"ok":1} load javascript:onDone({"ok":1}).
                webView.loadUrl("javascript:" + jsSuccessCallback + "(" + response + ")");
            }
        });
    }

    @Override
    public void cancelAll(Context context) {
        // Cancels every request in the shared upload queue and posts the cancellation
        // notification.
        ImageUploadRequester.cancelAllRequestInQueue(context);
    }
}
