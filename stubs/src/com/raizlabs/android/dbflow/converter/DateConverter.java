// Stand-in for DBFlow 1.x: stores a Date as its milliseconds.
package com.raizlabs.android.dbflow.converter;

import java.util.Date;

public class DateConverter extends TypeConverter<Long, Date> {

    @Override
    public Long b(Date model) {
        return model == null ? null : model.getTime();
    }

    @Override
    public Date a(Long data) {
        return data == null ? null : new Date(data);
    }
}
