/*
 * Stand-in for the engine's per-object native record behind M (the media objects): scalar slots,
 * byte slots and array slots kept in Java, copied whole for copies. A new record's speed (slot 19,
 * in hundredths) starts at 1. Slot 4096 answers the cadence (beat) request from the object's audio
 * file.
 */
package com.alvaza.shadows;

import android.os.Parcel;

import com.alvaza.internal.editor.modal.M;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

@Implements(M.class)
public class ShadowM {

    private static final AtomicLong HANDLES = new AtomicLong();
    private static final int CADENCE = 4096;
    private static final int SPEED = 19;

    @RealObject
    private M realObject;

    final Map<Integer, Long> values = new HashMap<>();
    final Map<Integer, byte[]> bytes = new HashMap<>();
    final Map<Integer, List<Long>> arrays = new HashMap<>();

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_setup(M source) {
        if (source != null) {
            ShadowM from = Shadow.extract(source);
            values.putAll(from.values);
            bytes.putAll(from.bytes);
            for (Map.Entry<Integer, List<Long>> e : from.arrays.entrySet()) {
                arrays.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
        } else {
            values.put(SPEED, 100L);
        }
        ReflectionHelpers.setField(M.class, realObject, "m_lNativeHandle", HANDLES.incrementAndGet());
    }

    @Implementation
    protected void native_finalize() {
        ReflectionHelpers.setField(M.class, realObject, "m_lNativeHandle", 0L);
    }

    @Implementation
    protected int native_setData(int type, byte[] data) {
        if (type == CADENCE) {
            bytes.put(type, cadenceReply(data));
        } else if (data == null) {
            bytes.remove(type);
        } else {
            bytes.put(type, data);
        }
        return 0;
    }

    @Implementation
    protected byte[] native_getByteArray(int type) {
        return bytes.get(type);
    }

    @Implementation
    protected void native_setData(int type, int data) {
        values.put(type, (long) data);
    }

    @Implementation
    protected void native_setData(int type, long data) {
        values.put(type, data);
    }

    @Implementation
    protected int native_getInteger(int type) {
        return (int) native_getLong(type);
    }

    @Implementation
    protected long native_getLong(int type) {
        Long v = values.get(type);
        return v == null ? 0 : v;
    }

    @Implementation
    protected void native_setArrayData(int type, int index, long value) {
        List<Long> list = arrays.computeIfAbsent(type, k -> new ArrayList<>());
        if (index < 0 || index >= list.size()) {
            list.add(value);
        } else {
            list.set(index, value);
        }
    }

    @Implementation
    protected int native_getArrayDataSize(int type) {
        List<Long> list = arrays.get(type);
        return list == null ? 0 : list.size();
    }

    @Implementation
    protected long native_getArrayData(int type, int index) {
        List<Long> list = arrays.get(type);
        return list == null || index < 0 || index >= list.size() ? 0 : list.get(index);
    }

    @Implementation
    protected int native_removeArrayData(int type) {
        arrays.remove(type);
        return 0;
    }

    /** The object's first source file (slot 100), as the engine reads it. */
    String sourcePath() {
        byte[] path = bytes.get(100);
        return path == null ? null : new String(path);
    }

    /** Timeline end in ms: the timeline range when set, else the trimmed or intrinsic length. */
    long timelineEnd() {
        long to = native_getLong(8);
        if (to > 0) {
            return to;
        }
        long trimmed = native_getLong(6) - native_getLong(5);
        return native_getLong(7) + (trimmed > 0 ? trimmed : native_getLong(3));
    }

    /** Beat times (seconds) where the audio's normalized energy rises above the threshold. */
    private byte[] cadenceReply(byte[] request) {
        Parcel in = Parcel.obtain();
        in.unmarshall(request, 0, request.length);
        in.setDataPosition(0);
        float threshold = in.readFloat();
        in.recycle();
        float[] beats = MediaProbe.onsets(sourcePath(), threshold);
        if (beats == null) {
            return null;
        }
        Parcel out = Parcel.obtain();
        out.writeInt(beats.length);
        for (float beat : beats) {
            out.writeFloat(beat);
        }
        byte[] reply = out.marshall();
        out.recycle();
        return reply;
    }
}
