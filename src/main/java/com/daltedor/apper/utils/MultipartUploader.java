/*
 * Uploads one file plus text fields as a multipart/form-data POST and returns the response body as
 * one string. The file part is written first, then one part for each map entry, then the closing
 * boundary. Only after that is the status read, and any status other than 200 becomes an
 * exception. Errors are logged and rethrown. The file stream is closed and the connection
 * disconnected in finally.
 */
package com.daltedor.apper.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class MultipartUploader {
	private static final String TAG = "MultipartUploader";

	public String multipartRequest(String urlTo, Map<String, String> params,
			String filepath, String filefield, String fileMimeType)
			throws Exception {
		HttpURLConnection connection = null;
		DataOutputStream outputStream = null;
		InputStream inputStream = null;
		FileInputStream fileInputStream = null;

		String twoHyphens = "--";
		// The current time in milliseconds makes the boundary differ from one request to the next;
		// the boundary text must not occur inside the file or the values.
		String boundary = "*****" + Long.toString(System.currentTimeMillis())
				+ "*****";
		String lineEnd = "\r\n";

		// The file name is the text after the last '/', so "/sdcard/a/b.jpg" gives "b.jpg".
		String[] pathParts = filepath.split("/");
		int fileNameIndex = pathParts.length - 1;

		try {
			File file = new File(filepath);
			fileInputStream = new FileInputStream(file);

			URL url = new URL(urlTo);
			connection = (HttpURLConnection) url.openConnection();

			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("User-Agent",
					"Android Multipart HTTP Client 1.0");
			connection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);

			outputStream = new DataOutputStream(connection.getOutputStream());
			// Each part opens with "--", the boundary and CRLF, then its headers, then a blank
			// line before the content.
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\""
					+ filefield + "\"; filename=\"" + pathParts[fileNameIndex] + "\"" + lineEnd);
			outputStream.writeBytes("Content-Type: " + fileMimeType + lineEnd);
			outputStream.writeBytes("Content-Transfer-Encoding: binary"
					+ lineEnd);

			outputStream.writeBytes(lineEnd);

			// The file is copied in chunks of at most 1048576 bytes, each sized by available().
			// The loop stops when a read returns 0 or -1.
			int bytesAvailable = fileInputStream.available();
			int maxBufferSize = 1024 * 1024;
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];

			int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

			while (bytesRead > 0) {
				outputStream.write(buffer, 0, bytesRead);
				bytesAvailable = fileInputStream.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			}

			// This CRLF ends the file content before the next boundary line.
			outputStream.writeBytes(lineEnd);
			// The map's iteration order sets the order of the text parts.
			for (String param : params.keySet()) {
				String value = params.get(param);
				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
				outputStream
						.writeBytes("Content-Disposition: form-data; name=\""
								+ param + "\"" + lineEnd);
				outputStream.writeBytes("Content-Type: text/plain" + lineEnd);
				outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(value);
				outputStream.writeBytes(lineEnd);
			}

			// The closing delimiter has "--" after the boundary, which tells the server no parts
			// follow.
			outputStream.writeBytes(twoHyphens + boundary + twoHyphens
					+ lineEnd);

			// getResponseCode sends the request if it has not gone yet, so the whole body must be
			// written before this check.
			if (200 != connection.getResponseCode()) {
				throw new Exception("Failed to upload code:"
						+ connection.getResponseCode() + " "
						+ connection.getResponseMessage());
			}

			inputStream = connection.getInputStream();

			String result = this.convertStreamToString(inputStream);

			fileInputStream.close();
			inputStream.close();
			outputStream.flush();
			outputStream.close();

			return result;
		} catch (Exception e) {
			// The exception is logged under TAG and rethrown unchanged, so callers still receive
			// it.
			Log.e(TAG, e.getMessage());
			throw e;
		} finally {
			// This runs on both paths; closing the file stream again after the success path has no
			// effect.
			if (fileInputStream != null)
				fileInputStream.close();
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Reads with the platform default charset and joins lines without separators, so "a\nb"
	 * becomes "ab". The stream is closed in every case, and a read error is printed and rethrown.
	 */
	private String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;

		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}
}
