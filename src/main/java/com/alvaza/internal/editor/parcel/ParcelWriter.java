/*
 * Wraps an Android Parcel to build a typed byte stream, mostly through chained write calls that
 * return the writer. writeValue puts an int type code before each value's data and calls itself
 * again for the entries of maps, lists, sparse arrays and Object arrays. The parcel is obtained
 * once per writer; marshall returns the bytes written so far, and recycle hands the parcel back,
 * after which the writer must not be used. Reading is limited to int and boolean, together with
 * unmarshall and setDataPosition for loading bytes and moving the cursor.
 */
package com.alvaza.internal.editor.parcel;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.util.SparseArray;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 添加 readXXX 请参考 {@link Parcel}
 */
public final class ParcelWriter {
	private Parcel parcel;

	/**
	 * Creates a new writer each time. Writers themselves are not pooled, only the underlying
	 * Parcel.
	 */
	public static ParcelWriter obtain() {
		return new ParcelWriter();
	}

	private ParcelWriter() {
		parcel = Parcel.obtain();
	}

	/**
	 * Returns the Parcel to the platform pool. Any later call on this writer uses a recycled
	 * parcel.
	 */
	public void recycle() {
		parcel.recycle();
	}

	/**
	 * Returns everything written so far, in write order.
	 */
	public byte[] marshall() {
		return parcel.marshall();
	}

	/**
	 * Replaces the parcel contents with the given byte range. setDataPosition then moves the
	 * cursor, for example to 0 to read from the start.
	 */
	public void unmarshall(byte[] data,int offset,int length){
		parcel.unmarshall(data,offset,length);
	}

	public void setDataPosition(int pos) {
		parcel.setDataPosition(pos);
	}
	
	public ParcelWriter writeInt(int val) {
		parcel.writeInt(val);
		return this;
	}

	public ParcelWriter writeString(String val) {
		parcel.writeString(val);
		return this;
	}

	/**
	 * Each value is written as an int tag followed by its data. The order of checks matters:
	 * String is tested before CharSequence so that strings get tag 0, and boxed arrays are unboxed
	 * into primitive arrays, where a null element throws NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	public ParcelWriter writeValue(Object v) {
		// Null writes only the tag -1, with no data after it.
		if (v == null) {
			writeInt(-1);
		} else if (v instanceof String) {
			writeInt(0);
			writeString((String) v);
		} else if (v instanceof Integer) {
			writeInt(1);
			writeInt((Integer) v);
		} else if (v instanceof Map) {
			writeInt(2);
			writeMap((Map) v);
		} else if (v instanceof Short) {
			writeInt(4);
			writeInt(((Short) v).intValue());
		} else if (v instanceof Long) {
			writeInt(5);
			writeLong(((Long) v).longValue());
		} else if (v instanceof Float) {
			writeInt(6);
			writeFloat(((Float) v).floatValue());
		} else if (v instanceof Double) {
			writeInt(7);
			writeDouble(((Double) v).doubleValue());
		} else if (v instanceof Boolean) {
			writeInt(8);
			writeInt(((Boolean) v).booleanValue() ? 1 : 0);
		} else if (v instanceof Byte) {
			// Byte and Short are widened and written as a full int after their tag.
			writeInt(3);
			writeInt((Byte) v);
		} else if (v instanceof CharSequence) {
			writeInt(9);
			writeCharSequence((CharSequence) v);
		} else if (v instanceof List) {
			writeInt(20);
			writeList((List) v);
		} else if (v instanceof SparseArray) {
			writeInt(21);
			writeSparseArray((SparseArray) v);
		} else if (v instanceof boolean[]) {
			writeInt(28);
			parcel.writeBooleanArray((boolean[]) v);
		} else if (v instanceof byte[]) {
			writeInt(22);
			parcel.writeByteArray((byte[]) v);
		} else if (v instanceof String[]) {
			writeInt(23);
			parcel.writeStringArray((String[]) v);
		} else if (v instanceof CharSequence[]) {
			writeInt(29);
			writeCharSequenceArray((CharSequence[]) v);
		} else if (v instanceof int[] || v instanceof Integer[]) {
			writeInt(24);
			if (v instanceof Integer[]) {
				Integer[] iv = (Integer[]) v;
				int[] ia = new int[iv.length];
				for (int i = 0; i < ia.length; i++) {
					ia[i] = iv[i];
				}
				parcel.writeIntArray(ia);
			} else {
				parcel.writeIntArray((int[]) v);
			}
		} else if (v instanceof long[] || v instanceof Long[]) {
			writeInt(25);
			if (v instanceof Long[]) {
				Long[] iv = (Long[]) v;
				long[] ia = new long[iv.length];
				for (int i = 0; i < ia.length; i++) {
					ia[i] = iv[i];
				}
				parcel.writeLongArray(ia);
			} else {
				parcel.writeLongArray((long[]) v);
			}
		} else if (v instanceof double[] || v instanceof Double[]) {
			writeInt(27);
			if (v instanceof Double[]) {
				Double[] iv = (Double[]) v;
				double[] ia = new double[iv.length];
				for (int i = 0; i < ia.length; i++) {
					ia[i] = iv[i];
				}
				writeDoubleArray(ia);
			} else {
				writeDoubleArray((double[]) v);
			}
		} else if (v instanceof float[] || v instanceof Float[]) {
			writeInt(26);
			if (v instanceof Float[]) {
				Float[] iv = (Float[]) v;
				float[] ia = new float[iv.length];
				for (int i = 0; i < ia.length; i++) {
					ia[i] = iv[i];
				}
				writeFloatArray(ia);
			} else {
				writeFloatArray((float[]) v);
			}
		} else if (v instanceof Point) {
			// Point, PointF, Rect and RectF use tags 40 to 43 and write themselves into the
			// wrapped parcel.
			writeInt(40);
			((Point) v).writeToParcel(parcel, 0);
		} else if (v instanceof PointF) {
			writeInt(41);
			((PointF) v).writeToParcel(parcel, 0);
		}else if(v instanceof Rect){
			writeInt(42);
			((Rect)v).writeToParcel(parcel, 0);
		}else if(v instanceof RectF){
			writeInt(43);
			((RectF)v).writeToParcel(parcel, 0);
		} else {
			// Only arrays whose component type is exactly Object get tag 30. Any other unmatched
			// value, for example a Number[], throws RuntimeException.
			Class<?> cls = v.getClass();
			if (cls.isArray() && cls.getComponentType() == Object.class) {
				writeInt(30);
				writeArray((Object[]) v);
			} else {
				throw new RuntimeException("Parcel: unable to marshal value "
						+ v);
			}
		}
		return this;
	}

	public ParcelWriter writeDoubleArray(double[] val) {
		parcel.writeDoubleArray(val);
		return this;
	}

	public ParcelWriter writeFloatArray(float[] val) {
		parcel.writeFloatArray(val);
		return this;
	}

	public ParcelWriter writeDouble(double val) {
		parcel.writeDouble(val);
		return this;
	}

	public ParcelWriter writeFloat(float val) {
		parcel.writeFloat(val);
		return this;
	}

	public ParcelWriter writeLong(long val) {
		parcel.writeLong(val);
		return this;
	}

	/**
	 * Writes -1 for null; otherwise it writes the count followed by each element through
	 * writeCharSequence.
	 */
	private void writeCharSequenceArray(CharSequence[] val) {
		if (val != null) {
			int N = val.length;
			writeInt(N);
			for (int i = 0; i < N; i++) {
				writeCharSequence(val[i]);
			}
		} else {
			writeInt(-1);
		}
	}

	/**
	 * Always writes the int 1 first, even for null, followed by the string form or a null string.
	 */
	public final void writeCharSequence(CharSequence val) {
		parcel.writeInt(1);
		if (val != null) {
			parcel.writeString(val.toString());
		} else {
			parcel.writeString(null);
		}
	}

	/**
	 * Writes -1 for null; otherwise it writes the entry count and then each key and value through
	 * writeValue, in the map's iteration order.
	 */
	@SuppressWarnings("rawtypes")
	public ParcelWriter writeMap(Map val) {
		if (val == null) {
			writeInt(-1);
			return this;
		}
		Set entries = val.entrySet();
		int size = entries.size();
		writeInt(size);
		Iterator it = entries.iterator();
		while (it.hasNext()) {
			Entry e = (Entry) it.next();
			writeValue(e.getKey());
			writeValue(e.getValue());
		}
		return this;
	}

	/**
	 * Same layout as writeMap: -1 for null, otherwise the size followed by each element through
	 * writeValue.
	 */
	@SuppressWarnings("rawtypes")
	public final ParcelWriter writeList(List val) {
		if (val == null) {
			writeInt(-1);
			return this;
		}
		int N = val.size();
		int i = 0;
		writeInt(N);
		while (i < N) {
			writeValue(val.get(i));
			i++;
		}
		return this;
	}

	/**
	 * Each entry is written as its int key followed by its value through writeValue.
	 */
	public final ParcelWriter writeSparseArray(SparseArray<?> val) {
		if (val == null) {
			writeInt(-1);
			return this;
		}
		int N = val.size();
		writeInt(N);
		int i = 0;
		while (i < N) {
			writeInt(val.keyAt(i));
			writeValue(val.valueAt(i));
			i++;
		}
		return this;
	}

	/**
	 * Writes -1 for null; otherwise the length followed by each element through writeValue.
	 */
	public final void writeArray(Object[] val) {
		if (val == null) {
			writeInt(-1);
			return;
		}
		int N = val.length;
		int i = 0;
		writeInt(N);
		while (i < N) {
			writeValue(val[i]);
			i++;
		}
	}

	public ParcelWriter writeByte(byte val) {
		parcel.writeByte(val);
		return this;
	}

	/**
	 * Stored as an int, 1 or 0, which readBoolean reads back.
	 */
	public ParcelWriter writeBoolean(boolean val) {
		parcel.writeInt(val ? 1 : 0);
		return this;
	}

	public int readInt(){
		return parcel.readInt();
	}

	/**
	 * Only exactly 1 reads as true, so any other int gives false.
	 */
	public boolean readBoolean(){
		return parcel.readInt()==1;
	}
}
