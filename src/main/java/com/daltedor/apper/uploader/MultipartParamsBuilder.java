/*
 * Turns ordered string maps and file lists into request bodies for the Apache HTTP client: a
 * name-value list for form posts and a UTF-8 multipart entity for uploads. Both builders follow
 * the map's insertion order and log each key and value.
 */
package com.daltedor.apper.uploader;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

public class MultipartParamsBuilder {

	private static final String TAG = "MultipartParamsBuilder";

	
	public static List<NameValuePair> buildNameValuePair(LinkedHashMap<String, String> httpParams){
		
		// The 2 is only an initial capacity, and the list grows as needed.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		
		
		// A null map yields an empty list.
		if(httpParams != null){
			for (String key : httpParams.keySet()) {
				
				String value = httpParams.get(key);
				
				// Null, empty and whitespace-only values are dropped, so those keys are not sent.
				if (StringUtils.isNotBlank(value)) {
					Log.d("##", "key = " + key + " / value = " + value);
					nameValuePairs.add(new BasicNameValuePair(key, value));
				}
				
			}
		}
		
		return nameValuePairs;
	}
	
	
	
	public static MultipartEntity buildMultipartEntity(LinkedHashMap<String, String> httpMultipartParams, ArrayList<File> files){
		
		MultipartEntity entity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE,
					null,
					Charset.forName("UTF-8"));
		
		try {
			
			if(httpMultipartParams != null){
				for (String key : httpMultipartParams.keySet()) {
					
					String value = httpMultipartParams.get(key);
					// Unlike the name-value builder, a null value becomes an empty part rather
					// than being skipped.
					if(value == null){
						value = "";
					}					
					Log.d("##", "key = " + key + " / value = " + value);
					// Values are URL-encoded before wrapping, so "a b&c" is sent as "a+b%26c".
					entity.addPart(key, new StringBody(URLEncoder.encode(value, "UTF-8") ));					
				}
			}
			
			if ( files != null && files.size()>0 ){
				 
				for (int i=0; i<files.size(); i++){
					
					File file = files.get(i);
					 
					Uri path = Uri.fromFile(file);
	                
	                // falls back to JPEG when the type can't be detected
	                String mimeType = "image/jpeg";
	                 
	                try {
						mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path.toString()));
					} catch (Exception e) {
					}
	                 
	                if(mimeType==null || TextUtils.isEmpty(mimeType)) {
	                	mimeType = "image/jpeg";
	                }
	                
					FileBody fileBody = new FileBody(file, ContentType.create(mimeType), file.getName());
					// Files are numbered by list index: upload_files_0, upload_files_1 and so on.
					entity.addPart("upload_files_" + i, fileBody);
				}
			}	
			
		} catch (Exception e) {
			
			// Any failure is only printed, and the entity is returned with whatever parts were
			// added before it.
			e.printStackTrace();
		}		
		
		return entity;		
	}

}
