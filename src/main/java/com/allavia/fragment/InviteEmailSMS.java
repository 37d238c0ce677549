/*
 * Lets the user pick device contacts and send them an invite or a share, by email or by SMS.
 * onCreateView reads the arguments and calls getInviteText, which asks the server for an invite
 * body and title. Both the success and the error callback then start getContactsAsync, which reads
 * the Contacts provider on a background thread, fills `contacts` and `invites`, and attaches the
 * adapter. Row taps add or remove contacts in `invites`, and a popup opens when a contact has
 * several addresses or numbers. The invite button builds an email or SMS chooser intent from
 * `invites` and records metrics.
 */
package com.allavia.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.allavia.MetricsManager;
import com.allavia.MetricsManager.SocialType;
import com.allavia.R;
import com.allavia.AllaviaSherlockFragment;
import com.allavia.objects.ContactItem;
import com.allavia.rest.Endpoints;
import com.allavia.rest.Rest;
import com.allavia.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONObject;

public class InviteEmailSMS extends AllaviaSherlockFragment {
	private static final String TAG = InviteEmailSMS.class.getName();
	/**
	 * Request code for the email chooser; onActivityResult matches it to record a completed email
	 * invite or share.
	 */
	public static final int REQUEST_EMAIL = 31;
	
	public static final int TYPE_EMAIL = 1;
	public static final int TYPE_TEXT = 2;
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_IMAGEID = "imageid";
	public static final String EXTRA_ISSHARE = "share";

	private int mType;
	private String imageId;
	private ViewAnimator mViewAnimator;
	private ListView mListView;
	/**
	 * Every contact loaded by getContacts, in name order; it backs the list adapter.
	 */
	private ArrayList<ContactItem> contacts;
	/**
	 * Selected contacts, each with its value set to the chosen address or number. getContacts
	 * recreates this list, so any reload drops earlier selections.
	 */
	private ArrayList<ContactItem> invites;
	/**
	 * Holds the most recent load task. When it is non-null, onResume knows a load was started and
	 * can restart it if no adapter was attached.
	 */
	private AsyncTask<Void, Void, Void> mGetContactsTask;
	ProgressDialog mProgressDialog;
	private String inviteText;
	private String inviteTitle;
	private PopupWindow popup;
	private boolean isShare;
	/**
	 * Snapshot of the selection size taken in inviteFriends, because the email result arrives
	 * later in onActivityResult.
	 */
	private int numberOfInvitees;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is true only when container is null, and LayoutInflater ignores the flag
		// without a root, so the view is never attached here.
		View layout = inflater.inflate(R.layout.fragment_invite_emailsms, container, container == null);

		Bundle b = getArguments();
		// Email is the default mode when no arguments are given or the type key is absent.
		mType = TYPE_EMAIL;
		if (b != null) {
			mType = b.getInt(EXTRA_TYPE, TYPE_EMAIL);
			isShare = b.getBoolean(EXTRA_ISSHARE, false);
			if (b.containsKey(EXTRA_IMAGEID)) {
				imageId = b.getString(EXTRA_IMAGEID);
			}
		}

		// View init
		mListView = (ListView) layout.findViewById(R.id.lst_friends);
		Button inviteButton = (Button) layout.findViewById(R.id.btn_invite);
		if (inviteButton != null) {
			inviteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					inviteFriends();
				}
			});
			if(isShare) {
				inviteButton.setText(R.string.generic_share);
			}
		}
		// title change
		TextView mTitle = (TextView) layout.findViewById(R.id.txt_title);
		if (mTitle != null) {
			if (mType == TYPE_EMAIL) {
				mTitle.setText(R.string.find_friends_email);
			} else {
				mTitle.setText(R.string.find_friends_text);
			}
		}

		// Click event for list view row
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// A tap toggles selection: a selected row is unchecked and removed, and an
				// unselected row is either added directly or routed through the popup.
				ContactItem item = (ContactItem) mListView.getAdapter().getItem(position);
				if (invites.contains(item)) {
					invites.remove(item);
					mListView.setItemChecked(position, false);
				} 
				else {
					// Check if we have a pop up before inviting
					if (mType == TYPE_EMAIL) {
						// With two or more addresses, the popup lets the user choose one. Its
						// delayed runnable checks the row and adds the contact, so this handler
						// returns early.
						if (item.getEmails().size() > 1) {
							// Build email list
							ArrayList<ContactFieldItem> list = new ArrayList<ContactFieldItem>();
							for (String email : item.getEmails()) {
								list.add(new ContactFieldItem("", email));
							}
							// Open modal
							showPopup(view, list, position);
							return;
						}
					} 
					else if (mType == TYPE_TEXT) {
						if (item.getPhones().size() > 1) {
							// Build phones list
							ArrayList<ContactFieldItem> list = new ArrayList<ContactFieldItem>();
							for (ContactItem.PhoneType phone : item.getPhones()) {
								list.add(new ContactFieldItem(phone.getType(), phone.getNumber()));
							}
							// Open modal
							showPopup(view, list, position);
							return;
						}
					}
					// if modal is not required, add that bitch
					mListView.setItemChecked(position, true);
					// update contacts item
					String value;
					if (mType == TYPE_EMAIL) {
						value = item.getEmails().get(0);
					} 
					else {
						value = item.getPhones().get(0).getNumber();
					}
					item.setValue(value);
					// add to invites
					invites.add(item);
				}
			}
		});

		// Manage content layout on contacts
		mViewAnimator = (ViewAnimator) layout.findViewById(R.id.van_animator);
		// The progress child stays visible until onPostExecute switches to lyt_main.
		setDisplayedChild(R.id.prb_progress);
		// Contacts load only after this request completes or fails, so the invite text is normally
		// known before the list appears.
		getInviteText();
		return layout;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mGetContactsTask != null) {
			// With cancel(true), onPostExecute is not called, so the adapter is not attached after
			// the fragment pauses; onResume loads the contacts again.
			mGetContactsTask.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A load was started but no adapter is attached, meaning onPause cancelled the task before
		// it finished, so the load is started again.
		if (mGetContactsTask != null && mListView.getAdapter() == null) {
			getContactsAsync();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the email chooser is started for a result. On RESULT_OK it records an invite,
		// notifying the server with "mail", or it records a share.
		switch (requestCode) {
		case REQUEST_EMAIL:
			if (resultCode == Activity.RESULT_OK) {
				if(!isShare)
				{	
					Util.ActivityHelper.notifyServerInvite("mail");
					// Metrics
					MetricsManager.getInstance(getActivity()).registerInvite(SocialType.EMAIL, numberOfInvitees);
				}
				else{
					// Metrics
					MetricsManager.getInstance(getActivity()).registerShare(SocialType.EMAIL, numberOfInvitees);
				}
				
			}
			break;
		}
	}

	/**
	 * Maps a view id to its index among the animator's direct children, since ViewAnimator
	 * switches children by index.
	 */
	private void setDisplayedChild(int id) {
		View v = mViewAnimator.findViewById(id);
		int index = mViewAnimator.indexOfChild(v);
		mViewAnimator.setDisplayedChild(index);
	}

	private void getInviteText() {
		String type = "mail";
		if (mType == TYPE_TEXT)
			type = "sms";

		// Asks for the "mail" or "sms" text; the second argument is true for invites and false for
		// shares.
		Endpoints.getInviteText(type, !isShare, imageId, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// Each field is taken only when the response has no server error and contains
					// that key. Otherwise it stays null and createEmail or createSms falls back to
					// defaults.
					if (!Rest.hasServerError(response)) {
						if (response.has("inviteBody"))
							inviteText = response.getString("inviteBody");

						if (response.has("inviteTitle"))
							inviteTitle = response.getString("inviteTitle");
					}

					getContactsAsync();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyLog.e("Error: ", error.getMessage());
				// A failed request still loads contacts, and the default texts are used later.
				getContactsAsync();
			}
		});
	}

	private void getContactsAsync() {
		// Every call creates a new task and replaces the field, which lets onPause cancel only the
		// latest one.
		mGetContactsTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				getContacts();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The main content is shown even when contacts is null, leaving the list without
				// an adapter.
				setDisplayedChild(R.id.lyt_main);
				// Load in adapter
				if (contacts != null) {
					ContactsAdapter adapter = new ContactsAdapter(getActivity(), R.layout.row_contact, contacts);
					mListView.setAdapter(adapter);
					mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				}
			}
		}.execute((Void[]) null);
	}

	@SuppressLint("InlinedApi")
	private void getContacts() {
		// Runs on the background thread. It replaces both shared lists, so earlier selections are
		// lost on every reload.
		contacts = new ArrayList<ContactItem>();
		invites = new ArrayList<ContactItem>();
		ContentResolver cr = getActivity().getContentResolver();

		String nameColumnName = ContactsContract.Contacts.DISPLAY_NAME;
		// DISPLAY_NAME_PRIMARY is used from Honeycomb onward, and DISPLAY_NAME on older APIs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			nameColumnName = ContactsContract.Contacts.DISPLAY_NAME_PRIMARY;
		}

		// Columns
		String[] projection = new String[] { ContactsContract.Contacts._ID, nameColumnName, ContactsContract.Contacts.HAS_PHONE_NUMBER };

		// Get Contacts
		String selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + "='1' and " + nameColumnName + " NOTNULL";
		// In text mode the query itself excludes contacts without a phone number.
		if (mType == TYPE_TEXT)
			selection += " and " + ContactsContract.Contacts.HAS_PHONE_NUMBER + "='1'";

		// Names are sorted with the device locale's collation.
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, null, nameColumnName + " COLLATE LOCALIZED ASC");
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				// avoid no name contacts
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur.getString(cur.getColumnIndex(nameColumnName));
				// Null names are already excluded by the selection; this also skips empty ones.
				if (!name.isEmpty()) {
					// Construct
					ContactItem contact = new ContactItem(name, id);
					
					// Phones are loaded only in text mode. HAS_PHONE_NUMBER is read as a string
					// and parsed to test for a positive value.
					if (mType == TYPE_TEXT && Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
						ArrayList<ContactItem.PhoneType> phones = new ArrayList<ContactItem.PhoneType>();
						// Query phone numbers
						String[] phoneProjection = { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE,
								ContactsContract.CommonDataKinds.Phone.LABEL };
						Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneProjection, ContactsContract.CommonDataKinds.Phone.CONTACT_ID
								+ " = ?", new String[] { id }, null);
						while (pCur.moveToNext()) {
							String phoneNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							int phonetype = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
							String customLabel = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
							// getTypeLabel turns the type code, or the custom label for a custom
							// type, into text shown as the popup's subtitle.
							String phoneLabel = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), phonetype, customLabel);
							// PhoneType is an inner class of ContactItem, so it is created through
							// the contact instance.
							phones.add(contact.new PhoneType(phoneLabel, phoneNumber));
						}
						pCur.close();
						contact.setPhones(phones);

					}

					if (mType == TYPE_EMAIL) {
						Cursor eCur = null;
						String[] emailProjection = new String[] { ContactsContract.CommonDataKinds.Email._ID, ContactsContract.CommonDataKinds.Email.DATA, };
						// One query per contact. The NOT LIKE '' clause skips rows with an empty
						// address.
						eCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, emailProjection, ContactsContract.CommonDataKinds.Email.CONTACT_ID
								+ " = ? and " + ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''", new String[] { id }, null);

						ArrayList<String> emails = new ArrayList<String>();
						int emailIndex = eCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
						while (eCur.moveToNext()) {
							String email = eCur.getString(emailIndex);
							emails.add(email);
						}
						// A contact with no non-empty address is dropped by the continue below,
						// before any photo is decoded for it.
						eCur.close();
						// avoid no email contact
						if(emails.size() <= 0) continue;

						contact.setEmails(emails);
					}

					// Get Photo
					Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
					InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
					if (inputStream != null) {
						contact.setContactPhoto(BitmapFactory.decodeStream(inputStream));
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					contacts.add(contact);
				}
			}
		}
		cur.close();
	}

	/**
	 * List adapter for contacts. Rows are recycled, so each bind restores the row's checked state
	 * from invites.
	 */
	public class ContactsAdapter extends ArrayAdapter<ContactItem> {
		private Context c;

		public ContactsAdapter(Context context, int textViewResourceId, ArrayList<ContactItem> items) {
			super(context, textViewResourceId, items);
			c = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent, so the row layout's own layout params are not
				// applied.
				row = vi.inflate(R.layout.row_contact, null);
			}

			ContactItem item = getItem(position);

			// check if has been picked
			mListView.setItemChecked(position, invites.contains(item));

			TextView tv = (TextView) row.findViewById(R.id.txt_title);
			Util.TextViewHelper.setTextIfnotNull(tv, item.getName());

			ImageView iv = (ImageView) row.findViewById(R.id.img_lst);
			if (iv != null) {
				if (item.getContactPhoto() != null)
					iv.setImageBitmap(item.getContactPhoto());
				else
					iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.avatar_female));
			}

			return row;
		}
	}

	/**
	 * One choice in the popup: value is the address or number, and title is the phone label, which
	 * is empty for emails.
	 */
	public class ContactFieldItem {
		private String title;
		private String value;

		public ContactFieldItem(String title, String value) {
			this.title = title;
			this.value = value;
		}

		public String getTitle() {
			return title;
		}

		public String getValue() {
			return value;
		}

	}

	/**
	 * Shows the chooser popup 70 dp right of the tapped row's left edge, just below it, with width
	 * equal to the list width minus 100 dp. Picking an entry highlights it and, after 100 ms,
	 * closes the popup, checks the row, stores the value and adds the contact to invites.
	 */
	private void showPopup(final View v, final ArrayList<ContactFieldItem> list, final int rowPosition) {
		// Get point of screen position for view
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		// Create offset point on screen
		Point p = new Point();
		p.x = location[0] + Util.ScreenHelper.convertDpToPixels(70);
		p.y = location[1] + v.getMeasuredHeight();

		// Pop up from row details
		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.popup_menu_listview, null);
		// Measured before it is shown so its height is known for the vertical offset below.
		layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

		// Create and set content
		popup = new PopupWindow(getActivity());
		popup.setContentView(layout);
		popup.setWidth(mListView.getMeasuredWidth() - Util.ScreenHelper.convertDpToPixels(100));
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setFocusable(true);

		TextView title = (TextView) layout.findViewById(R.id.menuTitle);
		if (mType == TYPE_EMAIL) {
			Util.TextViewHelper.setTextIfnotNull(title, getString(R.string.invite_friends_select_email));
		} 
		else {
			Util.TextViewHelper.setTextIfnotNull(title, getString(R.string.invite_friends_select_phone));
		}
		ListView pList = (ListView) layout.findViewById(R.id.lst_fields);
		// simple_list_item_2 shows the value on the first line and the label on the second.
		ArrayAdapter<ContactFieldItem> adapter = new ArrayAdapter<ContactFieldItem>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, list) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView text1 = (TextView) view.findViewById(android.R.id.text1);
				TextView text2 = (TextView) view.findViewById(android.R.id.text2);

				ContactFieldItem item = list.get(position);

				view.setTag(position);
				text1.setText(item.getValue());
				text2.setText(item.getTitle());

				return view;
			}
		};
		// Set item click listener
		pList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				// Show selected item state
				view.setBackgroundColor(Color.parseColor("#1daee3"));

				TextView text1 = (TextView) view.findViewById(android.R.id.text1);
				TextView text2 = (TextView) view.findViewById(android.R.id.text2);

				// set view
				text1.setTextColor(Color.WHITE);
				text2.setTextColor(Color.WHITE);

				// Delay popup closing
				Handler mHandler = new Handler();
				// The 100 ms delay keeps the highlight visible before the popup closes. The row
				// index captured from the outer tap identifies which contact receives the value.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// close
						if (popup != null)
							popup.dismiss();

						// add to listview
						mListView.setItemChecked(rowPosition, true);
						// contact item
						ContactFieldItem fieldItem = list.get(position);
						String value = fieldItem.getValue();
						// Set value on contact item
						ContactItem contactItem = (ContactItem) mListView.getAdapter().getItem(rowPosition);
						contactItem.setValue(value);
						// add to invites
						invites.add(contactItem);

					}
				}, 100L);
			}
		});

		pList.setAdapter(adapter);
		// Shift the popup up when it doesn't fit below the row
		int OFFSET_Y = 5;
		if (mListView.getHeight() - p.y < layout.getMeasuredHeight())
			OFFSET_Y = mListView.getHeight() - layout.getMeasuredHeight() - 6;
		popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.drop_shadow_generic));
		// NO_GRAVITY means x and y are taken as absolute screen coordinates.
		popup.showAtLocation(layout, Gravity.NO_GRAVITY, p.x, p.y + OFFSET_Y);
	}

	private void inviteFriends() {
		// Saved here because the email path reads it only after the chooser returns.
		numberOfInvitees = invites.size();
		// Create and send mail
		if (invites.size() == 0) {
			// An empty selection shows an alert, titled for the current mode, whose message
			// depends on invite or share.
			String title = getString(R.string.find_friends_email);
			if (mType == TYPE_TEXT)
				title = getString(R.string.find_friends_text);

			String message = getString(R.string.invite_friends_error);
			if(isShare)
				message = getString(R.string.share_friends_error);
			
			Util.ActivityHelper.showAlert(getActivity(), title, message);
		} 	
		else if (mType == TYPE_EMAIL) {
			// Email goes through startActivityForResult, so completion metrics wait for
			// onActivityResult. Only the share attempt is recorded right away.
			startActivityForResult(Intent.createChooser(createEmail(), "Send mail..."), REQUEST_EMAIL);
			// Metrics, we try to share with email
			if(this.isShare)
				MetricsManager.getInstance(getActivity()).registerShareTry(SocialType.EMAIL);
		}
		else {
			// Send sms in chooser
			startActivity(Intent.createChooser(createSms(), "Send sms..."));
			if (!isShare) {
				Util.ActivityHelper.notifyServerInvite("sms");
				// Metrics
				MetricsManager.getInstance(getActivity()).registerInvite(SocialType.SMS, numberOfInvitees);
			} else {
				// Metrics
				MetricsManager.getInstance(getActivity()).registerShare(SocialType.SMS, numberOfInvitees);
			}
		}
	}

	private Intent createEmail() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		// The server title is used when it is non-empty, and otherwise the resource subject.
		if (inviteTitle != null && inviteTitle.length() > 0)
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, inviteTitle);
		else
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_email_subject));

		// Several recipients go into BCC so they don't see each other, while a single one goes
		// into the To list. inviteFriends ensures at least one.
		if (invites.size() > 1) {
			String[] inviteList = new String[invites.size()];
			for (int i = 0; i < invites.size(); i++) {
				inviteList[i] = invites.get(i).getValue();
			}
			emailIntent.putExtra(Intent.EXTRA_BCC, inviteList);
		} else
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { invites.get(0).getValue() });

		// message/rfc822 limits the chooser to apps that handle email messages.
		emailIntent.setType("message/rfc822");

		// The server body is treated as HTML and converted with Html.fromHtml.
		if (inviteText != null && inviteText.length() > 0)
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(inviteText));
		else {
			// Load the default body from assets
			StringBuilder emailBody = new StringBuilder();
			try {
				InputStream is = getActivity().getAssets().open("invite_email.htm");
				BufferedReader bf = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;

				// readLine strips line endings, so the asset's lines are joined without breaks. On
				// an exception the body keeps whatever was read, possibly nothing.
				while ((line = bf.readLine()) != null) {
					emailBody.append(line);
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody.toString()));
		}

		return emailIntent;
	}

	private Intent createSms() {
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
		smsIntent.addCategory(Intent.CATEGORY_DEFAULT);
		smsIntent.setType("vnd.android-dir/mms-sms");
		String smsNum = "";
		// Each number is followed by a semicolon; for example, numbers 123 and 456 give the URI
		// "sms:123;456;".
		for (int i = 0; i < invites.size(); i++) {
			smsNum += invites.get(i).getValue() + ";";
		}
		// Setup send uri
		smsIntent.setData(Uri.parse("sms:" + smsNum));
		// Check for invite text
		if (inviteText != null && inviteText.length() > 0) 
			smsIntent.putExtra("sms_body", inviteText);
		
		// Otherwise use the default body
		else {
			// Default body from resources.
			String body = getString(R.string.invite_sms_body);
			smsIntent.putExtra("sms_body", body);
		}

		return smsIntent;
	}
}
