/*
 * Holds a category's id and display name, and can travel in an Intent or a Bundle through
 * Parcelable: CREATOR rebuilds the object with the private Parcel constructor, which reads the
 * strings in the order writeToParcel wrote them.
 */
package com.allavia.rest.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One feed category of the home spinner. toString gives the name, which the spinner's drop-down
 * shows.
 */
public class CategoryItems implements Parcelable {
	private String id;
	private String name;

	public CategoryItems(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	public static final Parcelable.Creator<CategoryItems> CREATOR
			= new Parcelable.Creator<CategoryItems>() {
		public CategoryItems createFromParcel(Parcel in) {
			return new CategoryItems(in);
		}

		public CategoryItems[] newArray(int size) {
			return new CategoryItems[size];
		}
	};

	private CategoryItems(Parcel in) {
		id = in.readString();
		name = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The order must match the Parcel constructor: id, then name.
		parcel.writeString(id);
		parcel.writeString(name);
	}
}
