/*
 * Uploads one file as a multipart/form-data POST with token, dev and type text fields, and wraps
 * the HTTP status code and the parsed JSON reply in a CloudServerJson. The body is written by hand
 * with a fixed boundary, and the full response is read before the connection is disconnected.
 */
package com.quaronex.smarttown.server;

import android.util.Log;

import com.quaronex.smarttown.server.object.CloudServerJson;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpUpload {

	private static final String TAG = "HttpUpload";

	public static CloudServerJson uploadFile(String urls, String token,
			String dev, String type, String filePath) throws Exception {
		String twoHyphens = "--";
		String lineEnd = "\r\n";
		// The boundary must match the Content-Type header below: each part opens with "--" plus
		// boundary, and the body closes with "--" boundary "--".
		String boundary = "*****";
		Object jsonObj = null;
		URL url = new URL(urls);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setDoInput(true);
		con.setDoOutput(true);

		con.setUseCaches(false);
		con.setRequestMethod("POST");
		con.setRequestProperty("Connection", "Keep-Alive");
		con.setRequestProperty("Charset", "UTF-8");

		con.setRequestProperty("Content-Type",
				"multipart/form-data;boundary=" + boundary);

		DataOutputStream ds = new DataOutputStream(con.getOutputStream());
		// Each text part is the boundary line, a Content-Disposition line, a blank line, the UTF-8
		// value and a line end.
		ds.writeBytes(twoHyphens + boundary + lineEnd);

		ds.writeBytes("Content-Disposition: form-data; name=\"token\""
				+ lineEnd);
		ds.writeBytes(lineEnd); // header
		ds.write(token.getBytes("UTF-8")); // content
		ds.writeBytes(lineEnd);
		
		ds.writeBytes(twoHyphens + boundary + lineEnd);
		ds.writeBytes("Content-Disposition: form-data; name=\"dev\""
				+ lineEnd);
		ds.writeBytes(lineEnd); // header
		ds.write(dev.getBytes("UTF-8")); // content
		ds.writeBytes(lineEnd);
		
		ds.writeBytes(twoHyphens + boundary + lineEnd);
		ds.writeBytes("Content-Disposition: form-data; name=\"type\""
				+ lineEnd);
		ds.writeBytes(lineEnd); // header
		ds.write(type.getBytes("UTF-8")); // content
		ds.writeBytes(lineEnd);



		ds.writeBytes(twoHyphens + boundary + lineEnd);
		// The filename is the full filePath as given; it is encoded as UTF-8 because writeBytes
		// keeps only the low byte of each char.
		ds.write(("Content-Disposition: form-data; name=\"file\";filename=\""
				+ filePath + "\"" + lineEnd).getBytes("UTF-8"));
		ds.writeBytes(lineEnd);

		Log.d(TAG, "Headers are written");

		// 取得文件的FileInputStream
		FileInputStream fStream = new FileInputStream(filePath);
		try {

		int length = -1;

		// 设定每次写入1024bytes
		int maxBufferSize = 1 * 1024;
		// Each chunk is the smaller of available() and 1024 bytes, recomputed on every pass; the
		// loop stops once read returns 0 or -1.
		int bytesAvailable = fStream.available();

		int bufferSize = Math.min(bytesAvailable, maxBufferSize);
		byte[] buffer = new byte[bufferSize];

		// 从文件读取数据至缓冲区
		length = fStream.read(buffer, 0, bufferSize);
		// 将资料写入DataOutputStream中

		while (length > 0) {
			ds.write(buffer, 0, length);

			bytesAvailable = fStream.available();
			bufferSize = Math.min(bytesAvailable, maxBufferSize);

			length = fStream.read(buffer, 0, bufferSize);

		}

		ds.writeBytes(lineEnd);
		// 写下结束标志
		ds.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

		} finally {
			fStream.close();
		}
		// The body must be complete and closed before getResponseCode, which sends the request and
		// waits for the reply.
		ds.flush();
		InputStream is = null;

		ds.close();
		try {
		// For error status codes HttpURLConnection.getInputStream throws, so the method throws
		// instead of returning that code; the finally block still disconnects.
		int statusCode = con.getResponseCode();
		Log.d(TAG, "statusCode  :" + statusCode);

		is = con.getInputStream();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int len = 0;
		while ((len = is.read(b, 0, b.length)) != -1) {
			baos.write(b, 0, len);
		}
		String result = new String(baos.toByteArray(), "UTF-8");
		is.close();
		baos.flush();
		baos.close();
		Log.d(TAG, "result: " + result);
		// An empty reply, or one that parses to neither an object nor an array, leaves jsonObj
		// null.
		if (result.length() > 0) {
			Object json = new JSONTokener(result).nextValue();
			if (json instanceof JSONObject) {
				jsonObj = json;
			} else if (json instanceof JSONArray) {
				jsonObj = json;
			}
		}
		CloudServerJson gResponse = new CloudServerJson();
		gResponse.setStatusCode(statusCode);
		gResponse.setJsonObj(jsonObj);
		return gResponse;
		} finally {
			if (is != null) {
				is.close();
			}
			con.disconnect();
		}
	}

}
