/*
 * Reports a file's size in whole kilobytes and looks up its MIME type from its file name.
 */
package com.daltedor.apper.utils;

import java.io.File;
import java.net.URLConnection;

public class FileUtils {
   
	public static long getFileSizeKilobytes(File file){
    	// Integer division truncates: 1500 bytes gives 1 and 1023 gives 0, which is raised to 1; a
    	// missing file has length 0 and also reports 1.
    	long fileSizeKb = file.length() / 1024;
    	
    	// Report at least 1 KB
        if (fileSizeKb == 0)
        	fileSizeKb = 1;  
        
        return fileSizeKb;
    }
    
	public static String getFileType(File file){
    	// The lookup uses only the name, not the contents, and gives null when the name map has no
    	// entry.
    	return URLConnection.getFileNameMap().getContentTypeFor(file.getName());
    }  
}
