/*
 * Routes outgoing Volley requests through one shared queue, obtained from VolleySingleton with the
 * application context. Before queueing, response caching is turned off and a 30-second timeout
 * with one retry is set. Custom requests are also reported to MetricsManager by URL, while
 * JSON-object and multipart requests are not. The other static helpers read a JSON reply whose
 * "status" field is "error": hasServerError tests for it, hasAuthError also closes the session
 * when the message asks for authentication, and the message getters pull out the text.
 * VolleyErrorHelper maps a Volley failure to a string resource or to the error's own message.
 */
package com.allavia.rest;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.allavia.MetricsManager;
import com.allavia.R;
import com.allavia.Allavia;
import com.allavia.auth.AllaviaSession;

import org.json.JSONObject;

/*
 * All custom request are added using this request queue. Also in the static class we
 * have some helper methods to detect if a server error occurred
 */
public class Rest {
	
	public static void addJsonObjectRequest(JsonObjectRequest req){
		req.setShouldCache(false);
		// DefaultRetryPolicy takes the initial timeout in milliseconds, the retry count and the
		// backoff multiplier. With 1.0, Volley raises the timeout on the single retry to 30000 +
		// 30000 * 1.0 = 60000 ms, so a request gets at most two attempts.
		req.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
		VolleySingleton.getInstance(Allavia.getAppContext()).addToRequestQueue(req);
	}
	
	public static void addCustomRequest(CustomRequest req, String requestTag){
		req.setShouldCache(false);
		req.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
		//Keep only a-zA-Z and dots
		String uTag = requestTag.replaceAll("[^a-zA-Z.]", "");
		// The queue receives the filtered tag. A caller that keeps the raw tag holds a different
		// value whenever that tag had characters other than letters or dots.
		VolleySingleton.getInstance(Allavia.getAppContext()).addToRequestQueue(req, uTag);
		MetricsManager.getInstance(Allavia.getAppContext()).trackRequest(req.getUrl()); //Analytics track every rest call
	}
	
	/**
	 * Untagged variant with the same cache and retry setup and the same metrics tracking.
	 */
	public static void addCustomRequest(CustomRequest req){
		req.setShouldCache(false);
		req.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
		VolleySingleton.getInstance(Allavia.getAppContext()).addToRequestQueue(req);
		MetricsManager.getInstance(Allavia.getAppContext()).trackRequest(req.getUrl()); //Analytics track every rest call
	}
	
	/**
	 * Same setup as the tagged addCustomRequest, but multipart requests are not reported to
	 * MetricsManager.
	 */
	public static void addMultiPartRequest(MultipartRequest req, String requestTag){
		req.setShouldCache(false);
		req.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
		//Keep only a-zA-Z and dots
		String uTag = requestTag.replaceAll("[^a-zA-Z.]", "");
		VolleySingleton.getInstance(Allavia.getAppContext()).addToRequestQueue(req, uTag);
	}
	
	public static void addMultiPartRequest(MultipartRequest req){
		req.setShouldCache(false);
		req.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
		VolleySingleton.getInstance(Allavia.getAppContext()).addToRequestQueue(req);
	}
	
	/**
	 * A null response counts as an error. Otherwise the auth check runs first, which may close the
	 * session as a side effect. Examples: {"status":"ok"} gives false,
	 * {"status":"error","message":"x"} gives true, and {"status":"error","message":"authentication
	 * required"} gives true after the session is closed. If getString throws, error keeps the
	 * false it got from hasAuthError.
	 */
	public static boolean hasServerError(JSONObject response){
		boolean error = true;
		if(response!=null){
			error = hasAuthError(response);
			if(!error){
				try {
					if(response.has("status") && response.getString("status").equals("error"))
						error = true;
					else
						error = false;
				} catch (Exception e) {
				}
			}
		}
		return error;
	}
	
	/*
	 * Check is there is a server error that needs to shut down user session 
	 */
	public static boolean hasAuthError(JSONObject response){
		// Only the exact, case-sensitive pair status "error" and message "authentication required"
		// matches. Any exception, including the NullPointerException from a null response raised
		// inside the try, yields false.
		boolean authError = false;
		try {
			if(response.has("status") && response.getString("status").equals("error") && 
					response.has("message") && response.getString("message").equals("authentication required")){
				//Shut down user session
				AllaviaSession.close(Allavia.getAppContext());
				authError = true;
			}
		} catch (Exception e) {
		}
		return authError;
	}
	
	/**
	 * The message is returned only when status is "error" and a message key exists. In every other
	 * case, including null input caught by the try, the initial blank string comes back.
	 */
	public static String getErrorMessage(JSONObject response){
		String error = "";
		try {
			if(response.has("status") && response.getString("status").equals("error") && 
					response.has("message"))
				error = response.getString("message");
		} catch (Exception e) {
		}
		return error;
	}
	
	/**
	 * A zero-length message is replaced with the generic_error resource, so a failure without
	 * server text still gets displayable wording.
	 */
	public static String getErrorMessageOrDefault(JSONObject response){
		String error = Rest.getErrorMessage(response);
		if(error.length() == 0)
			error = Allavia.getAppContext().getString(R.string.generic_error);
		return error;
	}
	
	/*
	 * Error message helper
	 */
	public static class VolleyErrorHelper{
		/**
		 * Checks run in order: timeout, then server or auth failure, then network failure, and
		 * anything else, including a non-Volley object, gets generic_error.
		 */
		public static String getMessage(Object error, Context context){
            if (error instanceof TimeoutError)
            	return context.getResources().getString(R.string.generic_server_down);
            else if(isServerProblem(error))
                return handleServerError(error, context);
            else if(isNetworkProblem(error)) //Network Problem
            	return context.getResources().getString(R.string.no_internet);
            else
            	return context.getResources().getString(R.string.generic_error);
        }

        private static boolean isNetworkProblem(Object error){
            // Both a plain network failure and a missing connection produce the no_internet
            // message.
            return (error instanceof NetworkError) || (error instanceof NoConnectionError);
        }
        private static boolean isServerProblem(Object error){
            return (error instanceof ServerError) || (error instanceof AuthFailureError);
        }
        
        //For 401, 404 and 422 responses return the error's message, otherwise a generic one
        private static String handleServerError(Object err, Context context){
            // The cast holds because getMessage calls this only after isServerProblem matched a
            // ServerError or AuthFailureError, both of which are VolleyError subclasses.
            VolleyError error = (VolleyError) err;
            String result = "";
            NetworkResponse response = error.networkResponse;
            if(response != null){
                // Example: a 404 returns the error's own message text, while a 500 falls to
                // default and returns generic_server_down.
                switch(response.statusCode){
                    case 401:
                    case 404:
                    case 422:
                        result = error.getMessage();
                        break;
                    default:
                    	result = context.getResources().getString(R.string.generic_server_down);
                }
            }else{
            	// Without a response object there is no status code to inspect, so the generic
            	// error string is used.
            	result = context.getResources().getString(R.string.generic_error);
            }
            return result;
        }
	}
}
