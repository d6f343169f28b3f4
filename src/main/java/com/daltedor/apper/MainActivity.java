/*
 * Hosts the upload page in a WebView and gives its script the uploader object under a fixed name.
 * onCreate enables JavaScript and registers the bridge before loadUrl, so the interface is already
 * present when the first page loads. Files chosen through the uploader come back here in
 * onActivityResult and go to the same uploader. The progress dialog built in onCreateDialog lets
 * the user cancel the upload.
 */
package com.daltedor.apper;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.daltedor.apper.common.Constants;
import com.daltedor.apper.fileupload.FileUploadInterface;
import com.daltedor.apper.fileupload.FileUploaderFactory;

/**
 * Launcher: a WebView showing the upload page, with the file uploader as its JavaScript bridge.
 */
public class MainActivity extends Activity {

    /** The page's script reaches the uploader as window.fileUploader. */
    public static final String JAVASCRIPT_INTERFACE_NAME = "fileUploader";

    WebView webView;
    FileUploadInterface fileUploader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        fileUploader = FileUploaderFactory.getFileUploader(this, webView);
        webView.addJavascriptInterface(fileUploader, JAVASCRIPT_INTERFACE_NAME);
        setContentView(webView);
        webView.loadUrl(Constants.FILE_UPLOAD_PAGE_URL);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only a new intent with isReload set to true reloads the page; any other new intent
        // leaves the page as it is.
        if (intent.getBooleanExtra("isReload", false))
            webView.reload();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or unrelated results are dropped, so the uploader only sees data from a
        // successful file-chooser return.
        if (requestCode == FileUploadInterface.REQUEST_FILE_CHOOSER && resultCode == RESULT_OK)
            fileUploader.onSelectedFilePathList(data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != Constants.PROGRESS_DIALOG_UPLOAD)
            return super.onCreateDialog(id);
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("Uploading…");
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // A user cancel of the dialog goes to the uploader's cancelAll; nothing else in
                // this class stops a running upload.
                fileUploader.cancelAll(MainActivity.this);
            }
        });
        return dialog;
    }
}
