/*
 * Runs the Twitter OAuth sign-in in a browser, then stores and uploads the resulting tokens.
 * onCreate checks connectivity and calls authenticate, which fetches a request token on a worker
 * thread and opens the authorization page. The browser returns through TWITTER_CALLBACK_URL into
 * onNewIntent, where the verifier is exchanged for an access token in an AsyncTask. uploadToken
 * then saves the tokens through TwitterSessionStore and sends them to the server, clearing the
 * saved pair on failure. The static client and request token set in authenticate must exist before
 * the callback is handled.
 */
package com.allavia.twitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allavia.R;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterRequestTokenActivity extends Activity {
	final String TAG = getClass().getName();
	
	ProgressDialog mProgressDialog;
	/**
	 * These are static so that the client and request token set during authenticate are still
	 * reachable when the callback arrives in onNewIntent.
	 */
	private static Twitter twitter;
	private static RequestToken requestToken;
	private AccessToken accessToken;

	static final String URL_TWITTER_AUTH = "auth_url";
	static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";
	static final String URL_TWITTER_OAUTH_TOKEN = "oauth_token";
	static final String URL_TWITTER_OAUTH_DENIED = "denied";
	static final String TWITTER_CALLBACK_URL = "snapetteoauth://twitterLogin";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Util.ConnectivityHelper.checkInternetAndAlert(this)) {
			authenticate();
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) {	
		super.onNewIntent(intent);
		Uri mUri = intent.getData();
		// A callback carrying the "denied" query parameter means the user refused access. Any URI
		// that does not start with the callback prefix is also treated as a failed login.
		if ((mUri != null) && (mUri.toString().startsWith(TWITTER_CALLBACK_URL))) {
			String denied = mUri.getQueryParameter(URL_TWITTER_OAUTH_DENIED);
			if (denied == null) {
				getTwitterAccessToken(mUri);
			} else {
				Toast.makeText(this, getString(R.string.twitter_login_failed),
						Toast.LENGTH_LONG).show();
				finish();
			}
		} else {
			Toast.makeText(this, getString(R.string.twitter_login_failed),
					Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	private void uploadToken() {
		mProgressDialog = ProgressDialog.show(this, getString(R.string.generic_wait), getString(R.string.generic_sync), true, false);
		
		// The tokens and user id are stored locally before the server replies. Every failure path
		// below clears the token and secret again, but the Twitter id written here stays.
		long userID = accessToken.getUserId();
		
		TwitterSessionStore.save(getApplicationContext(), accessToken.getToken(), accessToken.getTokenSecret());		
		TwitterSessionStore.setTwitterId(getApplicationContext(), Long.toString(userID));
		
		Endpoints.uploadTwitterData(accessToken.getToken(), accessToken.getTokenSecret(), new Response.Listener<JSONObject>()  {
            @Override
            public void onResponse(JSONObject response) {
                try {
                	hideProgress();
                	
                	// A response flagged by Rest.hasServerError, or one lacking "status", is an
                	// error. Otherwise only a status equal to "success", ignoring case, keeps the
                	// saved session.
                	if(Rest.hasServerError(response) || !response.has("status")){	                		
                		TwitterSessionStore.clear(getApplicationContext());		
                		
                		//error
                		Toast.makeText(TwitterRequestTokenActivity.this, Rest.getErrorMessageOrDefault(response), Toast.LENGTH_LONG).show();		        
				        finish();
	                	
		            } else {
		                if(response.getString("status").equalsIgnoreCase("success")){
		                	finish();
		                } else {
		                	TwitterSessionStore.clear(getApplicationContext());		                	
		                	Util.ActivityHelper.showAlertAndFinish(TwitterRequestTokenActivity.this, getString(R.string.login_sign_up), Rest.getErrorMessageOrDefault(response));
		                }
	                }
                } catch (JSONException e) {
                	TwitterSessionStore.clear(getApplicationContext());
                	Toast.makeText(TwitterRequestTokenActivity.this, getString(R.string.generic_problem), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(TwitterRequestTokenActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                
                TwitterSessionStore.clear(getApplicationContext());		
                
                hideProgress();
                finish();
            }
        });
	}
		
	private void getTwitterAccessToken (Uri mUri) {	
		mProgressDialog = ProgressDialog.show(this, getString(R.string.generic_wait), getString(R.string.twitter_logging_in), true, false);
		
		final String verifier = mUri.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER);		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Exceptions are only printed, so a failed exchange leaves accessToken null.
					// onPostExecute treats that as a failed login and finishes.
					accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				hideProgress();
				if (accessToken == null) {
					hideProgress();
					finish();
				} else {					
					uploadToken();
				}
	        }
		};
				
		task.execute();
	}
	
	private void authenticate() {
		final ConfigurationBuilder builder = new ConfigurationBuilder();	
		builder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
        builder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
        final Configuration configuration = builder.build();
        final TwitterFactory factory = new TwitterFactory(configuration);
        twitter = factory.getInstance();
		
		// Fetching the request token does network I/O, so it runs off the main thread. Any
		// exception during the fetch or the browser launch finishes the activity.
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {	            
	            try {
	            	requestToken = twitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
	            	
	            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken
                              .getAuthenticationURL())).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);
                    startActivity(intent);
	            } catch (Exception e) {
	            	finish();
	            }
			}
		});
		thread.start();
	}	
	
	/**
	 * Dismissal errors are swallowed. This covers the case where mProgressDialog is still null
	 * because no dialog was shown, and repeated calls such as the two in onPostExecute.
	 */
	private void hideProgress() {
		try {
			mProgressDialog.dismiss();
		} catch (Exception e) {
			//do nothing 
		}
	}
}
