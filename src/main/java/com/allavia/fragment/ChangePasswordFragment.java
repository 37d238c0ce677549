/*
 * Lets the signed-in user change their password. Tapping submit, or pressing go or enter on the
 * confirm field, runs updatePassword, which checks the three fields in a fixed order and marks
 * only the first one that fails. If every check passes, it compares the SHA-1 of the current
 * password with the secret stored in the session, then sends the SHA-1 of the new password to the
 * server behind a blocking progress dialog. Only a "Password changed" status stores the new hash
 * as the session secret; every other outcome shows an error and leaves the stored secret as it
 * was.
 */
package com.allavia.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.allavia.R;
import com.allavia.AllaviaSherlockFragment;
import com.allavia.auth.AllaviaSession;
import com.allavia.interfaces.AlertCallBack;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends AllaviaSherlockFragment {

	public ChangePasswordFragment() {
	}

	private static final String TAG = ChangePasswordFragment.class.getName();

	/**
	 * Shown while the request runs, and dismissed through hideProgress by both the success
	 * callback and the error callback.
	 */
	ProgressDialog mProgressDialog;

	/**
	 * Holds the views found in onCreateView, so updatePassword and the dialog callbacks can read
	 * the fields and clear them.
	 */
	private class ViewHolder {
		private EditText mCurrentPass;
		private EditText mNewPass;
		private EditText mNewPassVerify;
		private Button mSubmitBtn;
	}

	ViewHolder mViewHolder = new ViewHolder();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		boolean fAttachToRoot = container == null;
		View layout = inflater.inflate(R.layout.fragment_change_password,
				container, fAttachToRoot);

		mViewHolder.mCurrentPass = (EditText) layout
				.findViewById(R.id.edt_current_pwd);
		mViewHolder.mNewPass = (EditText) layout.findViewById(R.id.edt_new_pwd);
		mViewHolder.mNewPassVerify = (EditText) layout
				.findViewById(R.id.edt_new_pwd_confirm);
		mViewHolder.mSubmitBtn = (Button) layout.findViewById(R.id.btn_submit);

		mViewHolder.mNewPassVerify
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {

						boolean handled = false;
						// Accepts either the IME go action or a hardware enter key; checking
						// ACTION_DOWN keeps one enter press from submitting twice, once on key
						// down and again on key up.
						if ((actionId == EditorInfo.IME_ACTION_GO)
								|| ((event != null)
										&& (event.getAction() == KeyEvent.ACTION_DOWN) && (event
										.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
							updatePassword();
							handled = true;
						}

						return handled;
					}
				});

		mViewHolder.mSubmitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updatePassword();
			}
		});

		return layout;
	}

	/**
	 * Swallows any failure, such as a dialog that was never shown and is still null, so the
	 * callbacks can call it without checking first.
	 */
	private void hideProgress() {
		try {
			mProgressDialog.dismiss();
		} catch (Exception e) {
			// do nothing
		}
	}

	private void updatePassword() {

		final String currentPass = mViewHolder.mCurrentPass.getText()
				.toString();
		final String newPass = mViewHolder.mNewPass.getText().toString();
		final String newPassVerify = mViewHolder.mNewPassVerify.getText()
				.toString();

		// Errors from an earlier attempt are cleared first, so only the current failure is shown.
		Util.KeyboardHelper.clearEditTextError(mViewHolder.mCurrentPass);
		Util.KeyboardHelper.clearEditTextError(mViewHolder.mNewPass);
		Util.KeyboardHelper.clearEditTextError(mViewHolder.mNewPassVerify);

		// The checks run in order and stop at the first hit. For example, current "abc", new
		// "abcd" and confirm "abcd" pass all three empty checks, then fail the length check
		// because 4 < 5, before the match is ever tested.
		if (TextUtils.isEmpty(currentPass)) {
			Util.KeyboardHelper.setEditTextError(getActivity(),
					mViewHolder.mCurrentPass,
					getString(R.string.dlg_change_password_empty_body));
		} else if (TextUtils.isEmpty(newPass)) {
			Util.KeyboardHelper
					.setEditTextError(
							getActivity(),
							mViewHolder.mNewPass,
							getString(R.string.dlg_change_password_new_password_empty_body));
		} else if (TextUtils.isEmpty(newPassVerify)) {
			Util.KeyboardHelper
					.setEditTextError(
							getActivity(),
							mViewHolder.mNewPassVerify,
							getString(R.string.dlg_change_password_confirm_password_empty_body));
		} else if (newPass.length() < 5) {
			Util.KeyboardHelper.setEditTextError(getActivity(),
					mViewHolder.mNewPass,
					getString(R.string.dlg_password_short));
		} else if (!newPass.equals(newPassVerify)) {
			Util.KeyboardHelper.setEditTextError(getActivity(),
					mViewHolder.mNewPassVerify,
					getString(R.string.dlg_change_password_no_match_body));
		} else if (newPass.equals(currentPass)) {
			Util.KeyboardHelper
					.setEditTextError(
							getActivity(),
							mViewHolder.mNewPass,
							getString(R.string.dlg_change_password_new_password_empty_body));
		} else {

			// Only the hashes are compared and sent; the plain passwords are never passed to the
			// request.
			final String currentpassSHA = Util.EncryptionHelper.sha1Hash(currentPass);

			final String newpassSHA = Util.EncryptionHelper.sha1Hash(newPass);
			// The current password is checked locally against the stored secret, so a wrong entry
			// is rejected without any network call.
			if (!currentpassSHA.equals(AllaviaSession
					.getCurUserSecret(getActivity()))) {
				Util.KeyboardHelper
						.setEditTextError(
								getActivity(),
								mViewHolder.mCurrentPass,
								getString(R.string.dlg_change_password_incorrect_body));
			} else {
				Util.KeyboardHelper.hideKeyboard(getActivity());
				// Indeterminate and not cancelable, so the user cannot submit again while the
				// request is pending.
				mProgressDialog = ProgressDialog.show(getActivity(),
						getString(R.string.app_name),
						getString(R.string.generic_performing_req), true,
						false);

				Endpoints.changePassword(newpassSHA,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								try {
									// Dismissed before any alert is shown, so the result dialog
									// does not sit behind the progress dialog.
									hideProgress();

									// A server error, or a response with no "status" field, counts
									// as a failure and shows the server's message or a default
									// one.
									if (Rest.hasServerError(response)
											|| !response.has("status")) {
										Util.ActivityHelper.showAlert(
												getActivity(),
												getString(R.string.generic_error),
												Rest.getErrorMessageOrDefault(response));
									} else if (response.getString("status")
											.equalsIgnoreCase("Password changed")) {
										// store the new secret locally
										AllaviaSession.setCurUserSecret(
												getActivity(), newpassSHA);

										// After success, the code acts only in
										// didPressNegativeButton; the positive callback does
										// nothing.
										Util.ActivityHelper
												.showAlert(
														getActivity(),
														getString(R.string.app_name),
														getString(R.string.password_changed),
														new AlertCallBack() {

															@Override
															public void didPressPositiveButton() {
															}

															@Override
															public void didPressNegativeButton() {

																// without a
																// right pane,
																// close this
																// fragment;
																// otherwise
																// just clear
																// the fields
																if (getActivity()
																		.findViewById(
																				R.id.frameRight) == null) {
																	getActivity()
																			.getSupportFragmentManager()
																			.popBackStack();
																} else {
																	mViewHolder.mCurrentPass
																			.setText("");
																	mViewHolder.mNewPass
																			.setText("");
																	mViewHolder.mNewPassVerify
																			.setText("");
																}
															}
														});
									} else {
										// Any other status text counts as a failure, even one that
										// signals success in different words, and the stored
										// secret is left unchanged.
										Util.ActivityHelper.showAlert(
												getActivity(),
												getString(R.string.generic_error),
												Rest.getErrorMessageOrDefault(response));
									}
								} catch (JSONException e) {
									// A JSON failure while reading the response shows a generic
									// problem message instead of the server's text.
									Util.ActivityHelper
											.showAlert(
													getActivity(),
													getString(R.string.generic_error),
													getString(R.string.generic_problem));
									e.printStackTrace();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// Network or HTTP failures only show the error message as a toast
								// and leave the stored secret unchanged.
								VolleyLog.e("Error: ", error.getMessage());
								Toast.makeText(getActivity(),
										error.getMessage(), Toast.LENGTH_LONG)
										.show();
								hideProgress();
							}
						});
			}

		}
	}
}
