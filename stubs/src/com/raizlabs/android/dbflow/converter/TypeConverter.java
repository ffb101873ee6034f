// Stand-in for DBFlow 1.x: converts a field type (M) to the type stored in its column (D) and back.
package com.raizlabs.android.dbflow.converter;

public abstract class TypeConverter<D, M> {

    /** getDBValue(model value) */
    public abstract D b(M model);

    /** getModelValue(database value) */
    public abstract M a(D data);
}
