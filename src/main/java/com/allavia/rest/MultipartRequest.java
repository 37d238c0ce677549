/*
 * Serialises a parameter list and a bitmap into one multipart byte array up front, then hands
 * Volley that array and the content type that matches it.
 */
package com.allavia.rest;

import android.graphics.Bitmap;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * A CustomRequest sent as multipart/form-data: one text part for each pair, then the bitmap as a
 * JPEG file part named "image". The body is built here in the constructor, because the callers
 * recycle the bitmap once the answer arrives and a retry sends the same body again.
 */
public class MultipartRequest extends CustomRequest {

	private static final String FILE_PART_NAME = "image";
	private static final String LINE_END = "\r\n";

	/**
	 * A field initialiser runs after super returns and before the constructor body, so the
	 * boundary is ready when the parts are written; getBodyContentType must announce this same
	 * value.
	 */
	private String boundary = "AllaviaBoundary" + System.currentTimeMillis();
	private byte[] body;

	public MultipartRequest(int method, String url, ArrayList<BasicNameValuePair> params,
			Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener,
			Bitmap bm, String fileName, int quality) {
		super(method, url, params, responseListener, errorListener);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			for (BasicNameValuePair pair : params) {
				// A null value is sent as an empty part; concatenated directly, it would appear as
				// the text "null".
				String value = pair.getValue() == null ? "" : pair.getValue();
				// For the pair user_id=2 with boundary B, this writes "--B", the form-data
				// disposition naming user_id, the plain-text content type, an empty line and "2",
				// each followed by CRLF.
				bos.write(("--" + boundary + LINE_END
						+ "Content-Disposition: form-data; name=\"" + pair.getName() + "\"" + LINE_END
						+ "Content-Type: text/plain; charset=UTF-8" + LINE_END
						+ LINE_END
						+ value + LINE_END).getBytes("UTF-8"));
			}
			bos.write(("--" + boundary + LINE_END
					+ "Content-Disposition: form-data; name=\"" + FILE_PART_NAME + "\"; filename=\"" + fileName + "\"" + LINE_END
					+ "Content-Type: image/jpeg" + LINE_END
					+ LINE_END).getBytes("UTF-8"));
			bm.compress(Bitmap.CompressFormat.JPEG, quality, bos);
			// The CRLF ends the JPEG data, and the boundary followed by "--" closes the whole
			// body.
			bos.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
		} catch (IOException e) {
			// A ByteArrayOutputStream does not fail, and UTF-8 is always supported.
			throw new RuntimeException(e);
		}
		body = bos.toByteArray();
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + boundary;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		return body;
	}
}
