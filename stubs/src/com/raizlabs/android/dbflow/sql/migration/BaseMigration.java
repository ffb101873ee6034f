// Stand-in for DBFlow 1.x: one step of a database upgrade, run when the database reaches the
// version the migration is registered for.
package com.raizlabs.android.dbflow.sql.migration;

import android.database.sqlite.SQLiteDatabase;

public abstract class BaseMigration {

    /** onPreMigrate() */
    public void a() {
    }

    /** migrate(database) */
    public abstract void a(SQLiteDatabase database);
}
