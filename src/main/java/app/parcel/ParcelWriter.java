/*
 * Reads and writes a field-tagged layout inside an Android Parcel. Each field begins with two
 * ints, its size and its id, followed by its payload. setOutputField opens a field and writes the
 * size of the previous field once the next one starts. readField walks these headers from position
 * toward endPosition to find a requested id. createSubParcel gives a child the same Parcel and the
 * same three caches, starting at the current data position.
 */
package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

public final class ParcelWriter extends ParcelBase {
    /**
     * Maps each opened field id to the parcel offset of its size slot, so that the size can be
     * filled in later.
     */
    public final SparseIntArray positions;
    public final Parcel parcel;
    public final String prefix;
    public final int startPosition;
    public final int endPosition;
    /**
     * Offset of the next header readField will read; it advances by each field's stored size.
     */
    public int position;
    public int currentField;
    public int currentFieldId;

    public ParcelWriter(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<>(), new ArrayMap<>(), new ArrayMap<>());
    }

    @Override
    public final ParcelWriter createSubParcel() {
        // The child ends at endPosition if this reader has not moved from its start, and at the
        // current read position otherwise; its prefix gains two spaces.
        return new ParcelWriter(this.parcel, this.parcel.dataPosition(), this.position == this.startPosition ? this.endPosition : this.position, this.prefix + "  ", this.readCache, this.writeCache, this.classCache);
    }

    @Override
    public final boolean readField(int fieldId) {
        while (this.position < this.endPosition) {
            if (this.currentFieldId == fieldId) {
                return true;
            }
            // Ids are compared as decimal strings, not numbers: asking for 10 while at field 9
            // returns false, because "9" sorts after "10".
            if (String.valueOf(this.currentFieldId).compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            }
            int start = this.position;
            Parcel parcel = this.parcel;
            parcel.setDataPosition(start);
            int sizeOrSkip = parcel.readInt();
            this.currentFieldId = parcel.readInt();
            // The stored size includes the 8-byte header, so adding it lands on the next field's
            // header.
            this.position += sizeOrSkip;
        }
        // After the scan reaches the end, the last header read may still be the one requested.
        if (this.currentFieldId == fieldId) {
            return true;
        }
        return false;
    }

    @Override
    public final void setOutputField(int fieldId) {
        int previousField = this.currentField;
        SparseIntArray sparseIntArray = this.positions;
        Parcel parcel = this.parcel;
        // currentField starts at -1, so the first call has no earlier field to close.
        if (previousField >= 0) {
            int fieldStart = sparseIntArray.get(previousField);
            int dataPosition = parcel.dataPosition();
            parcel.setDataPosition(fieldStart);
            // The size counts from the size slot to the current end, header included; a field
            // opened at offset 100 with 12 payload bytes records 20.
            parcel.writeInt(dataPosition - fieldStart);
            parcel.setDataPosition(dataPosition);
        }
        this.currentField = fieldId;
        sparseIntArray.put(fieldId, parcel.dataPosition());
        // Writes a placeholder size of 0, which is overwritten when the next field is opened.
        parcel.writeInt(0);
        parcel.writeInt(fieldId);
    }

    public ParcelWriter(Parcel parcel, int start, int end, String prefix, ArrayMap<Object, Object> readCache, ArrayMap<Object, Object> writeCache, ArrayMap<Object, Object> classCache) {
        super(readCache, writeCache, classCache);
        this.positions = new SparseIntArray();
        this.currentField = -1;
        this.currentFieldId = -1;
        this.parcel = parcel;
        this.startPosition = start;
        this.endPosition = end;
        this.position = start;
        this.prefix = prefix;
    }
}
