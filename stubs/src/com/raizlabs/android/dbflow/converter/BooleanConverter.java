// Stand-in for DBFlow 1.x: stores a Boolean as 1 or 0.
package com.raizlabs.android.dbflow.converter;

public class BooleanConverter extends TypeConverter<Integer, Boolean> {

    @Override
    public Integer b(Boolean model) {
        return model == null ? null : model ? 1 : 0;
    }

    @Override
    public Boolean a(Integer data) {
        return data == null ? null : data != 0;
    }
}
