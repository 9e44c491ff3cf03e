package com.alvaza.internal.selection;

import com.alvaza.internal.editor.parcel.ParcelWriter;

import java.util.ArrayList;

/**
 * Class for selection
 */
public class SelectionSet {
    /**
     * Each entry packs a target in the low 16 bits and highBits above them. The list holds each
     * packed value at most once.
     */
    private ArrayList<Long> selected = new ArrayList<Long>();

    /**
     * Constructor
     */
    public SelectionSet() {

    }

    /**
     * Select a item without high bits, Checked for duplicates
     *
     * @param target target mode
     * @return true on success, false otherwise.
     */
    public boolean select(long target) {
        return select(target, 0);
    }

    /**
     * Select a item with highBits，Checked for duplicates
     *
     * @param target   target mode
     * @param highBits selection mode auxiliary information
     * @return true on success, false otherwise.
     */
    public boolean select(long target, int highBits) {
        // For example, target 3 with highBits 2 packs to 3 | 0x20000 = 131075. Target bits at 16
        // or above would merge with highBits.
        long select = target | ((long) highBits << 16);
        Long selectedLong = select;
        if (target == 5) {// Selecting 5 cancels a selected 4 with the same high bits
            selectedLong = 4l | ((long) highBits << 16);
            if (selected.contains(selectedLong)) {
                // The 5 itself is not added in this case. Both entries are gone, and the call
                // still reports true.
                selected.remove(selectedLong);
                return true;
            }

        }
        // A duplicate reports success without adding a second copy.
        if (selected.contains(select)) {
            return true;
        }
        return selected.add(select);
    }

    /**
     * Serialization, clears the selection afterwards
     *
     * @param selectOrUnselect flag written before the selection list
     * @return the marshalled data, or null when nothing is selected
     */
    public byte[] serialize(boolean selectOrUnselect) {
        ParcelWriter writer = ParcelWriter.obtain();
        try {
            // This early return is inside the try, so the obtained writer is still recycled. An
            // empty selection yields null, and no flag is written.
            if (selected.size() <= 0) {
                return null;
            }
            writer.writeBoolean(selectOrUnselect);
            writer.writeList(selected);

            // The selection is cleared only when something was written.
            selected.clear();
            return writer.marshall();

        } finally {
            writer.recycle();
        }

    }

    public void clear() {
        selected.clear();
    }

}
