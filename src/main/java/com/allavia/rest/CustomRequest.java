package com.allavia.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request whose parameters are a list of name/value pairs, sent form-encoded in the body, and
 * whose answer is a JSON object. The body is encoded from the list, so a name may repeat and a
 * null value is sent as empty.
 */
public class CustomRequest extends Request<JSONObject> {

	private Response.Listener<JSONObject> listener;
	private ArrayList<BasicNameValuePair> params;

	public CustomRequest(int method, String url, ArrayList<BasicNameValuePair> params,
			Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.listener = responseListener;
		this.params = params;
	}

	/**
	 * The pairs as a map, for reading (Endpoints.sendErrorToServer reports it). A repeated name
	 * keeps only its last value here; the body is built from the list.
	 */
	@Override
	public Map<String, String> getParams() throws AuthFailureError {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (BasicNameValuePair pair : params) {
			map.put(pair.getName(), pair.getValue());
		}
		return map;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		String encoding = getParamsEncoding();
		StringBuilder body = new StringBuilder();
		try {
			for (BasicNameValuePair pair : params) {
				if (body.length() > 0)
					body.append('&');
				body.append(URLEncoder.encode(pair.getName(), encoding));
				body.append('=');
				if (pair.getValue() != null)
					body.append(URLEncoder.encode(pair.getValue(), encoding));
			}
			return body.toString().getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Encoding not supported: " + encoding, e);
		}
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

	/**
	 * Some calls are made without a listener; their answer is dropped.
	 */
	@Override
	protected void deliverResponse(JSONObject response) {
		if (listener != null)
			listener.onResponse(response);
	}
}
