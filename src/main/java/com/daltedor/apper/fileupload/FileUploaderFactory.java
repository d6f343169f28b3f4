/*
 * Builds a FileUploader for a context and WebView; because its constructor is package-private,
 * outside callers get one here.
 */
package com.daltedor.apper.fileupload;

import android.content.Context;
import android.webkit.WebView;

public class FileUploaderFactory {
    public static FileUploadInterface getFileUploader(Context context,WebView webView){
        return new FileUploader(context,webView);
    }
}
