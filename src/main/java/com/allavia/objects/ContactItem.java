package com.allavia.objects;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * A device contact offered for an invite: its emails or phones, its photo, and the one address or
 * number picked for the invite (value). Two items are the same contact when their contact ids
 * match.
 */
public class ContactItem {
	private String name;
	private String id;
	private ArrayList<String> emails;
	private ArrayList<PhoneType> phones;
	private Bitmap contactPhoto;
	private String value;

	public ContactItem(String name, String id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public ArrayList<String> getEmails() {
		return emails;
	}

	public void setEmails(ArrayList<String> emails) {
		this.emails = emails;
	}

	public ArrayList<PhoneType> getPhones() {
		return phones;
	}

	public void setPhones(ArrayList<PhoneType> phones) {
		this.phones = phones;
	}

	public Bitmap getContactPhoto() {
		return contactPhoto;
	}

	public void setContactPhoto(Bitmap contactPhoto) {
		this.contactPhoto = contactPhoto;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof ContactItem) && id.equals(((ContactItem) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	/**
	 * One phone number of the contact with its type label (e.g. "Mobile").
	 */
	public class PhoneType {
		private String type;
		private String number;

		public PhoneType(String type, String number) {
			this.type = type;
			this.number = number;
		}

		public String getType() {
			return type;
		}

		public String getNumber() {
			return number;
		}
	}
}
