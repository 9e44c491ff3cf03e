/*
 * Holds a media item's name and path, plus index, type and size values set afterwards, and carries
 * it across Android Parcel boundaries through writeToParcel and the CREATOR-backed Parcel
 * constructor.
 */
package com.alvaza.models.internal;

import android.os.Parcel;
import android.os.Parcelable;

public class AEDefaultMedia implements Parcelable {
	private String name;
	private String path;
	private int index;
	private int type;
	private int width;
	private int height;

	public AEDefaultMedia(String name, String path) {
		super();
		this.name = name;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public void setIndex(final int index) {
		this.index = index;
	}

	public void setType(final int type) {
		this.type = type;
	}

	public void setWidth(final int width) {
		this.width = width;
	}

	public void setHeight(final int height) {
		this.height = height;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is name, path, index, type; the Parcel constructor below must read in
		// exactly this order, or values land in the wrong fields.
		dest.writeString(this.name);
		dest.writeString(this.path);
		dest.writeInt(this.index);
		dest.writeInt(this.type);
	}

	protected AEDefaultMedia(Parcel in) {
		this.name = in.readString();
		this.path = in.readString();
		this.index = in.readInt();
		this.type = in.readInt();
	}

	/**
	 * The Android framework uses this to rebuild instances from a Parcel and to allocate typed
	 * arrays.
	 */
	public static final Creator<AEDefaultMedia> CREATOR = new Creator<AEDefaultMedia>() {
		@Override
		public AEDefaultMedia createFromParcel(Parcel source) {
			return new AEDefaultMedia(source);
		}

		@Override
		public AEDefaultMedia[] newArray(int size) {
			return new AEDefaultMedia[size];
		}
	};
}
