/*
 * Converts Parcelable objects and lists to raw Parcel bytes or Base64 text and back. Writers and
 * readers go in pairs: toParcelBytes or toParcelStr with toParcelObj for one object, and the list
 * form of toParcelBytes with toParcelList for typed lists. Each Parcel is taken from the pool and
 * recycled before the method returns. The readers return null on empty input, a null Creator or
 * any read failure.
 */
package com.alvaza.base.lib.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Parcel序列化工具类
 */
public class ParcelableUtils {


	public static String toParcelStr(Parcelable parcelable) {
		byte[] b = toParcelBytes(parcelable);
		if (null != b) {
			return Base64.encodeToString(b, Base64.DEFAULT);
		}
		return null;
	}

	public static byte[] toParcelBytes(Parcelable parcelable) {
		Parcel parcel = Parcel.obtain();
		parcel.setDataPosition(0);
		// Only the object's fields are written, with no class name, so reading the bytes back
		// needs the matching Creator.
		parcelable.writeToParcel(parcel, 0);

		byte[] byteData = parcel.marshall();
		parcel.recycle();
		return byteData;
	}

	public static <E> E toParcelObj(String base64, Parcelable.Creator<E> creator) {

		if (TextUtils.isEmpty(base64))
			return null;

		byte[] bytes = Base64.decode(base64, Base64.DEFAULT);

		return toParcelObj(bytes, creator);
	}

	public static <E> E toParcelObj(byte[] bytes, Parcelable.Creator<E> creator) {
		if (bytes == null || bytes.length == 0)
			return null;
		if(null == creator)
			return null;
		E tag = null;
		Parcel parcel = null;
		try {
			parcel = Parcel.obtain();
			parcel.unmarshall(bytes, 0, bytes.length);
			// unmarshall leaves the position at the end of the data, so it is reset to 0 before
			// the Creator reads.
			parcel.setDataPosition(0);
			return tag = (E) creator.createFromParcel(parcel);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != parcel)
				parcel.recycle();
		}
		return null;
	}

	public static <T extends Parcelable> byte[] toParcelBytes(List<T> list) {
		Parcel parcel = Parcel.obtain();
		try {
			if (list != null) {
				parcel.writeTypedList(list);
				return parcel.marshall();
			}
		} catch (Exception e) {
		} finally {
			parcel.recycle();
		}
		return null;
	}

	/**
	 * A null argument or a failed write gives null.
	 */
	public static <T extends Serializable> byte[] toParcelBytes(T serializable) {
		Parcel parcel = Parcel.obtain();
		try {
			if (serializable != null) {
				parcel.writeSerializable(serializable);
				return parcel.marshall();
			}
		} catch (Exception e) {
		} finally {
			parcel.recycle();
		}
		return null;
	}


	public static <T extends Parcelable> List<T> toParcelList(byte[] bytes, Parcelable.Creator<T> creator) {
		if(null == bytes || null == creator)
			return null;

		Parcel parcel = null;
		try {
			parcel = Parcel.obtain();
			parcel.unmarshall(bytes, 0, bytes.length);
			parcel.setDataPosition(0);
			List<T> tags = new ArrayList<>();
			// Expects the layout that writeTypedList produces, a count followed by the elements;
			// any exception gives null.
			parcel.readTypedList(tags, creator);
			return tags;
		} catch (Exception e) {
		} finally {
			if (null != parcel)
				parcel.recycle();
		}
		return null;
	}

}
