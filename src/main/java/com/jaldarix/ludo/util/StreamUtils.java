/*
 * Copies an input stream to an output stream in 1 KB chunks and closes both, returning true only
 * when the copy and both closes succeed. On an IOException it logs the error, closes each stream
 * quietly in finally and returns false.
 */
package com.jaldarix.ludo.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

	public static boolean copyStream(InputStream in, OutputStream out) {

		boolean result = false;

		byte[] buffer = new byte[1024];
		int len;

		try {
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();

			result = true;

		} catch (IOException e) {
			Log.d("", e.toString());
		} finally {
			if (!result) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}

		return result;
	}
}
