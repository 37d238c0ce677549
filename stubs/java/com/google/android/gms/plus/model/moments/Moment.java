package com.google.android.gms.plus.model.moments;

/**
 * Stand-in for the Google+ moment (no Play Services here): keeps its type and target.
 */
public class Moment {
	private final String mType;
	private final ItemScope mTarget;

	private Moment(String type, ItemScope target) {
		mType = type;
		mTarget = target;
	}

	public String getType() {
		return mType;
	}

	public ItemScope getTarget() {
		return mTarget;
	}

	public static class Builder {
		private String mType;
		private ItemScope mTarget;

		public Builder setType(String type) {
			mType = type;
			return this;
		}

		public Builder setTarget(ItemScope target) {
			mTarget = target;
			return this;
		}

		public Moment build() {
			return new Moment(mType, mTarget);
		}
	}
}
