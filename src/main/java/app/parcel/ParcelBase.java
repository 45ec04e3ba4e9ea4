package app.parcel;

import androidx.collection.ArrayMap;

/**
 * The base of a versioned parcel: the caches shared with its sub-parcels, and the field calls.
 */
public abstract class ParcelBase {
    /**
     * The three caches are kept as given, not copied, so every parcel built on the same maps
     * shares them.
     */
    public final ArrayMap<Object, Object> readCache;
    public final ArrayMap<Object, Object> writeCache;
    public final ArrayMap<Object, Object> classCache;

    public ParcelBase(ArrayMap<Object, Object> readCache, ArrayMap<Object, Object> writeCache, ArrayMap<Object, Object> classCache) {
        this.readCache = readCache;
        this.writeCache = writeCache;
        this.classCache = classCache;
    }

    public abstract ParcelBase createSubParcel();

    public abstract boolean readField(int fieldId);

    public abstract void setOutputField(int fieldId);
}
