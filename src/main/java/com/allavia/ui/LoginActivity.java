/*
 * Runs the sign-in screen with three routes: Facebook through the Facebook SDK session, Google+
 * through PlusClientFragment and GoogleAuthUtil, and email through separate activities whose
 * results come back to onActivityResult. For Facebook, startFBLogin opens a session,
 * FBSessionCallBack fetches the Graph user, LoginWithFB posts it to Endpoints.loginWithFB, and
 * didLoginWithFB opens the AllaviaSession. For Google, startGoogleLogin sets isGoogleConnecting,
 * onSignedIn calls LoginWithGoogle, getGoogleAccessToken fetches a token off the main thread,
 * finishWithGoogle posts the profile to Endpoints.loginWithGoogle, and didLoginWithGoogle stores
 * the session. Both server flows send existing accounts to finishActivity and new accounts to
 * ProfileActivity, whose result later finishes this screen. enableProgress, hideProgress and
 * mProgressDialog are shared by every flow to lock the buttons while a request runs, and
 * returnScreen, read in onCreate, decides where finishActivity goes.
 */
package com.allavia.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.bugsense.trace.BugSenseHandler;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphLocation;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;
import com.allavia.R;
import com.allavia.AllaviaConstants;
import com.allavia.AllaviaSherlockFragmentActivity;
import com.allavia.auth.AllaviaSession;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.util.PlusClientFragment;
import com.allavia.util.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen for Facebook, Google+ and email. A successful login opens a AllaviaSession. New
 * accounts then go to ProfileActivity, and existing ones return to returnScreen.
 */
public class LoginActivity extends AllaviaSherlockFragmentActivity implements PlusClientFragment.OnSignInListener {

    /**
     * EXTRA_BUTTON_ACTION carries one of the two values below, and onCreate starts the matching
     * login as soon as the screen is built.
     */
    public static final String EXTRA_BUTTON_ACTION = "extra_button_action";
    public static final String EXTRA_AUTOLOGIN_FB = "extra_login_fb";
    public static final String EXTRA_AUTOLOGIN_GOOGLE = "extra_login_google";

    /**
     * Request code for the Plus sign-in and for Google token recovery; onActivityResult treats a
     * cancel under this code as an aborted Google login and never finishes the screen for it.
     */
    private static final int REQUEST_CODE_PLUS_CLIENT_FRAGMENT = 3;
    /**
     * Used both as the request code for the email and profile activities and as a result code that
     * onActivityResult treats like RESULT_OK, finishing this screen.
     */
    private static final int RESULT_CODE_EMAIL_LOGIN = 1;

    /**
     * Fully qualified class name of the screen to open after login; empty or "NOREDIRECT" makes
     * finishActivity simply close this screen.
     */
    private String returnScreen;
    private static final String TAG = LoginActivity.class.getName();

    /**
     * Shared by the Facebook and Google flows; each show replaces the reference, so hideProgress
     * dismisses only the dialog shown last.
     */
    private ProgressDialog mProgressDialog;
    private PlusClientFragment mSignInFragment;

    /* boolean to indicate whether google client is connecting */
    private boolean isGoogleConnecting = false; // when GoogleLogin button is clicked this should be set to true;
    /**
     * Allows one automatic Facebook retry per activity instance; set by openActiveSession or the
     * Graph user callback and never cleared, so a third attempt shows the failure toast instead.
     */
    private boolean didFBRetry = false;
    /**
     * True between onResume and onPause; FBSessionCallBack only fetches the user while this is
     * true.
     */
    private boolean isInFront;
    /**
     * Set once startFBLogin has registered FBSessionCallBack, so onDestroy only tries to remove
     * the callback in that case.
     */
    private boolean didAddCallback;

    ViewHolder mViewHolder = new ViewHolder();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // indeterminate progress window feature
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getSupportActionBar();
        setContentView(R.layout.activity_login);
        // The fragment's client is read later by LoginWithGoogle, finishWithGoogle and
        // didLoginWithGoogle, so it must exist before any button can start a Google login.
        mSignInFragment = PlusClientFragment.getPlusClientFragment(this, AllaviaConstants.GOOGLEPLUS_visibleActivities,
                AllaviaConstants.GOOGLEPLUS_scopes);

        /* save returnScreen param */
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            returnScreen = extras.getString("returnScreen");
        }
        // Normalising null to an empty string lets finishActivity call length() without a null
        // check.
        if (returnScreen == null) {
            returnScreen = "";
        }

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The disclaimer string is HTML; LinkMovementMethod makes its links clickable, and the
        // null check allows layouts that leave this view out.
        TextView legal = (TextView) findViewById(R.id.txt_legal);
        if(legal != null) {
            legal.setText(Html.fromHtml(getString(R.string.legal_disclaimer)));
            legal.setMovementMethod(LinkMovementMethod.getInstance());
        }

        mViewHolder.mFacebook = (Button) findViewById(R.id.btn_facebook);
        mViewHolder.mEmailLogin = (Button) findViewById(R.id.btn_email);
        mViewHolder.mEmail = (Button) findViewById(R.id.btn_email_sgn);
        mViewHolder.mPlus = (Button) findViewById(R.id.btn_googleplus);


        mViewHolder.mPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startGoogleLogin();
            }
        });

        mViewHolder.mFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFBLogin();
            }
        });

        // Email signup forwards returnScreen to the next activity; the email login button below
        // does not.
        mViewHolder.mEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra("returnScreen", returnScreen);
                i.setComponent(new ComponentName(LoginActivity.this, EmailSignupActivity.class));

                // The result returns to onActivityResult, which finishes this screen when the
                // result code is RESULT_OK or RESULT_CODE_EMAIL_LOGIN.
                startActivityForResult(i, RESULT_CODE_EMAIL_LOGIN);
            }
        });

        mViewHolder.mEmailLogin.setText(Html.fromHtml(getString(R.string.signin_email)));
        mViewHolder.mEmailLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setComponent(new ComponentName(LoginActivity.this, EmailLoginActivity.class));
                startActivityForResult(i, RESULT_CODE_EMAIL_LOGIN);
            }
        });
        // Start with every button enabled and the action bar spinner hidden.
        enableProgress(false);

        // Facebook autologin starts at once, while Google autologin waits for the first layout of
        // the Plus button and then another 100 ms before signing in.
        if (extras != null && extras.containsKey(EXTRA_BUTTON_ACTION)) {
            if (extras.getString(EXTRA_BUTTON_ACTION).equals(EXTRA_AUTOLOGIN_FB)) {
                startFBLogin();
            } else if (extras.getString(EXTRA_BUTTON_ACTION).equals(EXTRA_AUTOLOGIN_GOOGLE)) {
                ViewTreeObserver vto = mViewHolder.mPlus.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        ViewTreeObserver obs = mViewHolder.mPlus.getViewTreeObserver();
                        // The listener is removed first so later layout passes do not start a
                        // second Google sign-in.
                        obs.removeGlobalOnLayoutListener(this);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startGoogleLogin();
                            }
                        }, 100);

                    }
                });
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        isInFront = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isInFront = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The callback is only removed if startFBLogin added it; any exception from the removal is
        // logged and not rethrown, so destruction always completes.
        if (didAddCallback) {
            try {
                Session.getActiveSession().removeCallback(FBSessionCallBack);
            } catch (Exception e) {
                Log.d("FB ERROR", e.toString());
            }
        }

    }

    /**
     * Every result goes to the Plus fragment first. Facebook's authorize code is handed to the
     * active Session, which then fires FBSessionCallBack. Any other code except the Plus one,
     * returning RESULT_OK or RESULT_CODE_EMAIL_LOGIN (from the email activities or
     * ProfileActivity), finishes the screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mSignInFragment.handleOnActivityResult(requestCode, resultCode, data);
        // A cancelled Plus sign-in or a cancelled token recovery both come back under this code
        // with RESULT_CANCELED.
        if (requestCode == REQUEST_CODE_PLUS_CLIENT_FRAGMENT && resultCode == RESULT_CANCELED) {
            // Reset the boolean flag back to false for next time.
            isGoogleConnecting = false;
            enableProgress(false);
        }
        if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        } else if (requestCode != REQUEST_CODE_PLUS_CLIENT_FRAGMENT && (resultCode == RESULT_CODE_EMAIL_LOGIN || resultCode == RESULT_OK)) {
            finishActivity();
        }
    }


    /**
     * The superclass builds the menu; this screen only hides its menu_home item.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.findItem(R.id.menu_home).setVisible(false);
        return true;
    }

    /**
     * true disables and unfocuses all four buttons and shows the spinner; false reverses both.
     * Each login start calls it with true, and hideProgress calls it with false.
     */
    private void enableProgress(boolean enable) {

        mViewHolder.mEmail.setEnabled(!enable);
        mViewHolder.mEmail.setFocusable(!enable);
        mViewHolder.mFacebook.setEnabled(!enable);
        mViewHolder.mFacebook.setFocusable(!enable);
        mViewHolder.mPlus.setEnabled(!enable);
        mViewHolder.mPlus.setFocusable(!enable);
        mViewHolder.mEmailLogin.setEnabled(!enable);
        mViewHolder.mEmailLogin.setFocusable(!enable);
        setSupportProgressBarIndeterminateVisibility(enable);
    }


    /**
     * Locks the buttons and opens a new Facebook session with login UI allowed, so
     * openActiveSession takes its first branch on this path; didAddCallback is set only after the
     * session has been handed the callback.
     */
    private void startFBLogin() {
        enableProgress(true);
        List<String> permissions = Arrays.asList("email, user_location, basic_info");
        openActiveSession(this, true, FBSessionCallBack, permissions);
        didAddCallback = true;
    }

    // Creates a new session and opens it for reading, or retries the login once
    // when no cached token is present and the login UI is not allowed.
    private Session openActiveSession(Activity activity, boolean allowLoginUI,
                                      Session.StatusCallback callback, List<String> permissions) {
        Session.OpenRequest openRequest = new Session.OpenRequest(activity).setPermissions(permissions).setCallback(callback);
        // A new Session replaces any previous active one, and the request's callback is invoked on
        // each state change of this session.
        Session session = new Session(this);
        // With allowLoginUI true this branch always runs; the retry and null branches only apply
        // when a caller passes false.
        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
            Session.setActiveSession(session);
            session.openForRead(openRequest);
        } else if (!didFBRetry) {
            session.closeAndClearTokenInformation();
            didFBRetry = true;
            startFBLogin();
            session = null;
        } else {
            session = null;
        }
        return session;
    }



    /**
     * Callback for Facebook login results.
     */

    private final Session.StatusCallback FBSessionCallBack = new Session.StatusCallback() {

        // callback when session changes state
        @SuppressWarnings("deprecation")
        @Override
        public void call(final Session session, SessionState state, Exception exception) {
            // An open session reported while the screen is paused does nothing here; only a
            // visible screen shows the dialog and requests the user.
            if (session.isOpened() && isInFront) {
                mProgressDialog = ProgressDialog.show(LoginActivity.this, getString(R.string.app_name),
                        getString(R.string.facebook_progress), true, false);
                // A non-null user continues to LoginWithFB. A null user clears the token and
                // retries once through startFBLogin; after the retry is used, a toast reports the
                // failure.
                Request.newMeRequest(session, new Request.GraphUserCallback() {

                    // callback after Graph API response with user object
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        hideProgress();
                        if (user != null) {
                            LoginWithFB(user);
                        } else {
                            session.closeAndClearTokenInformation();
                            if (!didFBRetry) {
                                didFBRetry = true;
                                startFBLogin();
                            } else {
                                Toast.makeText(LoginActivity.this, getString(R.string.dlg_facebook_login_failed_title), Toast.LENGTH_LONG).show();
                                hideProgress();
                            }
                        }
                    }
                }).executeAsync();
            } else if (state == SessionState.CLOSED_LOGIN_FAILED) {
                // A failed Facebook login hides the progress dialog and re-enables the buttons.
                hideProgress();
            }
        }
    };


    /**
     * Chooses a display name by falling back from username to name to email; for example, no
     * username and a name of "Ann Lee" gives "Ann Lee". Both id and profile link are required
     * before the server call; otherwise the failure alert shows. A SUCCESS response with user_id
     * continues to didLoginWithFB.
     */
    @SuppressWarnings("deprecation")
    private void LoginWithFB(final GraphUser user) {

        // The user object is attached to crash reports only while the request is built and is
        // removed once it is queued, before the response arrives.
        BugSenseHandler.addCrashExtraData("FB User Object", user.toString());
        // This replaces the dialog reference; the earlier Facebook progress dialog was already
        // dismissed by hideProgress in the Graph user callback.
        mProgressDialog = ProgressDialog.show(this, getString(R.string.generic_wait), getString(R.string.generic_sync), true, false);
        AllaviaSession.setCurUserFBId(getApplicationContext(), user.getId());
        Session activeSession = Session.getActiveSession();
        String token = activeSession.getAccessToken();
        String mUserName = "";
        if(user.getUsername() != null && user.getUsername().length() > 0) {
            mUserName = user.getUsername();
        } else if(user.getName() != null && user.getName().length() > 0) {
            mUserName = user.getName();
        } else if (user.getProperty("email") != null)  {
            mUserName = user.getProperty("email").toString();
        }

        String mEmail = "";
        String mLink = "";
        String mFBId = "";
        if (user.getId() != null) {
            mFBId = user.getId();
        }
        if (user.getProperty("email") != null) {
            mEmail = user.getProperty("email").toString();
        }
        if (user.getLink() != null) {
            mLink = user.getLink();
        }
        // Id and link must both be non-empty; a missing email is sent as an empty string.
        if (!mFBId.isEmpty() && !mLink.isEmpty()) {
            Endpoints.loginWithFB(mFBId, mEmail, mLink, mUserName, token, new com.android.volley.Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        hideProgress();
                        // A server error or a missing status field shows the server's message or a
                        // default; a status other than SUCCESS does the same.
                        if(!Rest.hasServerError(response) && response.has("status")) {
	                        if(response.getString("status").equalsIgnoreCase("SUCCESS")) {
	                            if (response.has("user_id")) {
	                                String userId = response.getString("user_id");

	                                String username = "";
	                                if(response.has("username")) {
	                                	username = response.getString("username");
	                                }
	                                String userProfileImage = "";
	                                if (response.has("user_image")) {
	                                    userProfileImage = response.getString("user_image");
	                                }
	                                boolean didLogin = false;
	                                // An existing account is recognised only by this exact message
	                                // text, compared ignoring case; any other message counts as a
	                                // new signup and leads to ProfileActivity.
	                                if (response.has("message") && response.getString("message").equalsIgnoreCase("Facebook login successful with existing account")) {
	                                	didLogin = true;
	                                }
	                                // A SUCCESS response without user_id ends here with the
	                                // progress already hidden and no alert.
	                                didLoginWithFB(user, userId, username, userProfileImage, didLogin);
	                            }
	                        } else {
	                        	Util.ActivityHelper.showAlert(LoginActivity.this, getString(R.string.generic_error), Rest.getErrorMessageOrDefault(response));
	                        }
                        } else {
                        	Util.ActivityHelper.showAlert(LoginActivity.this, getString(R.string.generic_error), Rest.getErrorMessageOrDefault(response));
                        }
                    } catch (JSONException e) {
                    	Util.ActivityHelper.showAlert(LoginActivity.this, getString(R.string.generic_error), getString(R.string.generic_problem));
                        e.printStackTrace();
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or HTTP failures show Volley's message as a toast and unlock the
                    // buttons.
                    VolleyLog.e("Error: ", error.getMessage());
                    Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                    hideProgress();
                }

            });
            BugSenseHandler.removeCrashExtraData("FB User Object");
        } else {
            hideProgress();
            Util.ActivityHelper.showAlert(this, getString(R.string.login_login_with_facebook), getString(R.string.dlg_facebook_login_failed_title));
        }
    }

    /**
     * Requires a Facebook email. When the server sent no username it falls back the same way
     * LoginWithFB does. The AllaviaSession is opened with the server user id and the Facebook
     * access token as its secret. Existing accounts store the server image URL and finish; new
     * accounts first query the large profile picture and then open ProfileActivity.
     */
    private void didLoginWithFB(final GraphUser FbUser, String curUserId, String userName, String userImageURL, boolean didLogin) {
        Session activeSession = Session.getActiveSession();
        String token = activeSession.getAccessToken();
        String curUserSecret = token;
        if (FbUser != null && FbUser.getProperty("email") != null) {
            final String mEmail = FbUser.getProperty("email").toString();
            if (TextUtils.isEmpty(userName)) {
                if (FbUser.getUsername() != null && FbUser.getUsername().length() > 0) {
                    userName = FbUser.getUsername();
                } else if (FbUser.getName() != null && FbUser.getName().length() > 0) {
                    userName = FbUser.getName();
                } else {
                    userName = FbUser.getProperty("email").toString();
                }
            }
            AllaviaSession.open(getApplicationContext(), curUserId, curUserSecret);
            AllaviaSession.setCurUserEmail(getApplicationContext(), mEmail);
            AllaviaSession.setCurUserName(getApplicationContext(), userName);
            AllaviaSession.setCurUserFBId(getApplicationContext(), FbUser.getId());
            AllaviaSession.setIsFBUser(getApplicationContext(), true);
            final String mUserName = userName;

            try {
                if (!didLogin) {
                    // The FQL reply holds a data array; the first row's pic_big becomes the
                    // picture URL, and any parse failure leaves it empty.
                    String fqlQuery = "SELECT pic_big FROM user WHERE uid = me()";
                    Bundle parameters = new Bundle();
                    parameters.putString("q", fqlQuery);
                    Request request = new Request(activeSession, "/fql", parameters, HttpMethod.GET, new Request.Callback() {
                        @Override
                        public void onCompleted(Response response) {
                            String mTagLine = "";
                            GraphObject userData = response.getGraphObject();
                            String mImageURL = "";
                            if (userData != null && userData.getProperty("data") != null) {
                                try {
                                    JSONArray listData = new JSONArray(userData.getProperty("data").toString());
                                    mImageURL = listData.getJSONObject(0).getString("pic_big");
                                } catch (Exception e) {
                                }
                            }
                            String mPlaceName = "";

                            // The city comes from the Graph location; a missing location or bio
                            // leaves the field empty.
                            if (FbUser.getLocation() != null) {
                                mPlaceName = FbUser.getLocation().cast(GraphLocation.class).getCity();
                            }
                            if (FbUser.getProperty("bio") != null) {
                                mTagLine = FbUser.getProperty("bio").toString();
                            }
                            Bundle args = new Bundle();
                            // Mode 3 marks a Facebook signup for ProfileActivity; the Google path
                            // uses mode 1.
                            args.putInt("mode", 3);
                            args.putString("pic", mImageURL);
                            args.putString("email", mEmail);
                            args.putString("city", mPlaceName);
                            args.putString("bio", mTagLine);
                            args.putString("username", mUserName);
                            args.putString("returnScreen", returnScreen);
                            // ProfileActivity is started with RESULT_CODE_EMAIL_LOGIN as the
                            // request code, so a RESULT_OK or matching result finishes this screen
                            // through onActivityResult.
                            Util.ActivityHelper.startActivityForResult(LoginActivity.this, ProfileActivity.class, RESULT_CODE_EMAIL_LOGIN, args);
                        }
                    });
                    // The signup events are tagged as soon as the picture request is queued,
                    // before its response.
                    Request.executeBatchAsync(request);
                    localyticsSession.tagEvent("v2_USER_SIGNED_UP");
                    localyticsSession.tagEvent("v2_Signup_Facebook");
                } else {
                    // Existing accounts keep the image URL from the server response and skip the
                    // profile screen.
                    AllaviaSession.setCurUserImageUrl(getApplicationContext(), userImageURL);
                    localyticsSession.tagEvent("v2_Login_Facebook");
                    finishActivity();
                }

            } catch (Exception e) {

            }


        } else {
            // Without an email no session is opened and the buttons are unlocked.
            hideProgress();
            Util.ActivityHelper.showAlert(this, getString(R.string.login_login_with_facebook), getString(R.string.dlg_facebook_login_failed_title));
        }

    }


    /**
     * Called when the Google+ client has signed in; continues the login
     * only if it was started from this screen.
     */
    @Override
    public void onSignedIn(PlusClient plusClient) {
        // Only a sign-in that startGoogleLogin began continues. The flag is cleared either way, so
        // a later connect event is ignored.
        if (isGoogleConnecting) {

            mProgressDialog = ProgressDialog.show(this, getString(R.string.app_name),
                    getString(R.string.google_progress), true, false);
            LoginWithGoogle();
        }
        isGoogleConnecting = false;

    }

    @Override
    public void onSignInFailed() {
        // Authentication failed, stay disconnected and re-enable the buttons
        if (isGoogleConnecting) {
            // The buttons are only unlocked when this screen started the attempt.
            enableProgress(false);
            isGoogleConnecting = false;
        }

    }

    /**
     * The flag must be set before signIn so onSignedIn and onSignInFailed recognise the attempt as
     * coming from this screen.
     */
    private void startGoogleLogin() {

        enableProgress(true);
        isGoogleConnecting = true;
        mSignInFragment.signIn(REQUEST_CODE_PLUS_CLIENT_FRAGMENT);

    }

    private void LoginWithGoogle() {
        try {
            // The connected account name is used as the email for the token request; any exception
            // here is reported to BugSense and ends with the Google error alert.
            String mEmail = mSignInFragment.getClient().getAccountName();
            getGoogleAccessToken(mEmail);
        } catch (Exception e) {
            BugSenseHandler.sendException(e);
            hideProgress();
            Util.ActivityHelper.showAlert(this, getString(R.string.login_login_with_google), getString(R.string.login_with_google_error));
        }

    }

    /**
     * Rechecks the connection because the token was fetched asynchronously and the client may have
     * disconnected meanwhile. The name is the nickname, else the display name. Response handling
     * matches the Facebook path, except that the image key is user_image_url and the
     * existing-account message mentions Google.
     */
    private void finishWithGoogle(final String GoogleToken, String mEmail) {
        if (!mSignInFragment.getClient().isConnected()) {
            hideProgress();
            Util.ActivityHelper.showAlert(this, getString(R.string.login_login_with_google), getString(R.string.login_with_google_error));
            return;
        }
        final Person me = mSignInFragment.getClient().getCurrentPerson();
        if(me != null) {
	        String id = me.getId();
	        String mUserName;
	        if(!TextUtils.isEmpty(me.getNickname())) {
	            mUserName = me.getNickname();
	        } else {
	        	mUserName = me.getDisplayName();
	        }
	        String link = me.getUrl();
	
	        // The Google token, not the Plus client's credentials, goes to the server together
	        // with id, email, profile URL and name.
	        Endpoints.loginWithGoogle(id, mEmail, link, mUserName, GoogleToken, new com.android.volley.Response.Listener<JSONObject>() {
	            @Override
	            public void onResponse(JSONObject response) {
	                try {
	                    hideProgress();
	                    if (!Rest.hasServerError(response) && response.has("status")) {
	                        if (response.getString("status").equalsIgnoreCase("SUCCESS")) {
	                            if (response.has("user_id")) {
	                                String userId = response.getString("user_id");
	                                String username = "";
	                                if(response.has("username")) {
	                                	username = response.getString("username");
	                                }
	                                String userProfileImage = "";
	                                if (response.has("user_image_url")) {
	                                    userProfileImage = response.getString("user_image_url");
	                                }
	                                boolean didLogin = false;
	                                // As with Facebook, only this exact message, compared ignoring
	                                // case, marks an existing account.
	                                if (response.has("message") && response.getString("message").equalsIgnoreCase("Google login successful with existing account")) {
	                                    didLogin = true;
	                                }
	
	                                // me is passed on so didLoginWithGoogle can read tagline,
	                                // image and places without another request.
	                                didLoginWithGoogle(me, userId, GoogleToken, username, userProfileImage, didLogin);
	                            }
	                        } else {
	                        	Util.ActivityHelper.showAlert(LoginActivity.this, getString(R.string.generic_error), Rest.getErrorMessageOrDefault(response));
	                        }
	                    } else {
	                    	Util.ActivityHelper.showAlert(LoginActivity.this, getString(R.string.generic_error), Rest.getErrorMessageOrDefault(response));
	                    }
	                } catch (JSONException e) {
	                	Util.ActivityHelper.showAlert(LoginActivity.this, getString(R.string.generic_error), getString(R.string.generic_problem));
	                }
	            }
	
	        }, new com.android.volley.Response.ErrorListener() {
	
	            @Override
	            public void onErrorResponse(VolleyError error) {
	                VolleyLog.e("Error: ", error.getMessage());
	                Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
	                hideProgress();
	            }
	
	        });
        } else {
        	// A null current person ends the login with the Google error alert.
        	hideProgress();
        	Util.ActivityHelper.showAlert(this, getString(R.string.login_login_with_google), getString(R.string.login_with_google_error));
        }
    }

    private void getGoogleAccessToken(final String email) {
        // GoogleAuthUtil.getToken blocks, so it runs off the main thread. On any caught failure
        // the token stays null, and the login stops with the Google error alert.
        AsyncTask<Void, Void, String> tokenTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String token = null;
                try {
                    token = GoogleAuthUtil.getToken(LoginActivity.this, email,
                            "audience:server:client_id:YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com");

                } catch (IOException transientEx) {
                    // Network or server error, try later
                    Log.e(TAG, transientEx.toString());
                } catch (UserRecoverableAuthException e) {

                    // Recover (with e.getIntent())
                    Log.e(TAG, e.toString());
                    Intent recover = e.getIntent();
                    // Recovery uses the Plus request code, so a cancel there resets
                    // isGoogleConnecting and does not finish the screen.
                    startActivityForResult(recover, REQUEST_CODE_PLUS_CLIENT_FRAGMENT);
                } catch (GoogleAuthException authEx) {
                    Log.e(TAG, authEx.toString());
                }
                return token;
            }

            @Override
            protected void onPostExecute(String token) {
                if (token == null) {
                    hideProgress();
                    Util.ActivityHelper.showAlert(LoginActivity.this, getString(R.string.login_login_with_google), getString(R.string.login_with_google_error));
                    return;
                }
                // On a non-null token the login continues on the main thread with the same email
                // used to fetch it.
                finishWithGoogle(token, email);
            }

        };
        tokenTask.execute();
    }


    /**
     * Picks the city from places lived: the first one marked primary, else the last entry. For
     * example [A, B primary, C] gives B, and [A, C] with none primary gives C. Opens the
     * AllaviaSession with the Google token as its secret, then finishes or opens ProfileActivity.
     */
    private void didLoginWithGoogle(Person me, String curUserId, String GoogleToken, String userName, String userImageURL, boolean didLogin) {
        String mPlaceName = "";
        String mImageURL = "";
        String mTagLine = "";
        String mEmail = mSignInFragment.getClient().getAccountName();
        String googleUserName;
     
        if (me.hasTagline()) {
            mTagLine = me.getTagline();
        }
        if (me.hasImage()) {
            mImageURL = me.getImage().getUrl().toString();
        }
        if(me.hasPlacesLived()) {
	        List<Person.PlacesLived> places = me.getPlacesLived();
	        // Set to null first, so a places list that is present but empty yields a null city in
	        // the profile arguments.
	        mPlaceName = null;
	        for(int i = 0; i < places.size(); i++) {
	        	Person.PlacesLived place = places.get(i);
	        	mPlaceName = place.getValue();
	        	if(place.hasPrimary() && place.isPrimary()) {
	        		break;
	        	}
	        }
        }
        
        // googleUserName is always taken from the Person, separately from the server's userName,
        // and both are passed to ProfileActivity.
        if(!TextUtils.isEmpty(me.getNickname())) {
            googleUserName = me.getNickname();
        } else {
        	googleUserName = me.getDisplayName();
        }

        AllaviaSession.open(getApplicationContext(), curUserId, GoogleToken);
        AllaviaSession.setCurUserEmail(getApplicationContext(), mEmail);
        AllaviaSession.setCurUserName(getApplicationContext(), userName);
        AllaviaSession.setIsGooglePlusUser(getApplicationContext(), true);
        AllaviaSession.setIsGooglePlusAccount(getApplicationContext(), true);


        try {
            // An existing account also needs a non-empty server username; if it is empty, even an
            // existing account goes through ProfileActivity in mode 1.
            if (didLogin && !TextUtils.isEmpty(userName)) {
                AllaviaSession.setCurUserImageUrl(getApplicationContext(), userImageURL);
                localyticsSession.tagEvent("v2_Login_Google");
                finishActivity();
            } else {
                localyticsSession.tagEvent("v2_USER_SIGNED_UP");
                localyticsSession.tagEvent("v2_Signup_Google");
                Bundle args = new Bundle();
                args.putInt("mode", 1);
                args.putString("pic", mImageURL);
                args.putString("city", mPlaceName);
                args.putString("email", mEmail);
                args.putString("bio", mTagLine);
                args.putString("username", userName);
                args.putString("googleUsername", googleUserName);
                args.putString("returnScreen", returnScreen);
                Util.ActivityHelper.startActivityForResult(LoginActivity.this, ProfileActivity.class, RESULT_CODE_EMAIL_LOGIN, args);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * mProgressDialog is null until the first dialog is shown, and failure paths can reach here
     * before that; the exception is swallowed so the buttons are still re-enabled.
     */
    private void hideProgress() {
        try {
            mProgressDialog.dismiss();
        } catch (Exception e) {
        }
        enableProgress(false);
    }

    /**
     * A returnScreen such as "com.allavia.ui.ProfileActivity" opens that class before closing; a
     * name that does not resolve falls back to HomeActivity; an empty value or "NOREDIRECT" only
     * closes this screen.
     */
    private void finishActivity() {
        if (returnScreen.length() > 0 && !returnScreen.equals("NOREDIRECT")) {
            Intent i = new Intent();
            try {
                Class<?> clazz = Class.forName(returnScreen);
                i.setComponent(new ComponentName(getApplicationContext(), clazz));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                i.setComponent(new ComponentName(getApplicationContext(), HomeActivity.class));
            }
            startActivity(i);
        }
        finish();
    }

    /**
     * Holds the four login buttons so enableProgress can toggle them together.
     */
    private class ViewHolder {
        private Button mEmail, mPlus, mEmailLogin, mFacebook;
    }

}
