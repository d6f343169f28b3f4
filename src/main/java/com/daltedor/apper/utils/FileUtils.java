package com.daltedor.apper.utils;

import java.io.File;
import java.net.FileNameMap;
import java.net.URLConnection;

public class FileUtils {
   
	public static long getFileSizeKilobytes(File file){
    	long fileSizeKb = 0;    	
    	fileSizeKb = file.length() / 1024;
    	
    	// Report at least 1 KB
        if (fileSizeKb == 0)
        	fileSizeKb = 1;  
        
        return fileSizeKb;
    }
    
	public static String getFileType(File file){
    	FileNameMap fileNameMap = URLConnection.getFileNameMap();
    	String contentTypeFor = fileNameMap.getContentTypeFor(file.getName());
    	
    	return contentTypeFor;    	
    }  
}
