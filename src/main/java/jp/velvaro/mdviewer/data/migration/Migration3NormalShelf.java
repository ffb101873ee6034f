/*
 * Sets up an update migration on the Shelf table from two conditions, shelf_name equal to
 * DB.getShelfName() and shelf_type equal to 0, then hands over to the base step.
 */
package jp.velvaro.mdviewer.data.migration;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.migration.UpdateTableMigration;

import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.model.Shelf;

import proguard.annotation.Keep;

@Keep
public class Migration3NormalShelf extends UpdateTableMigration<Shelf> {

    public Migration3NormalShelf() {

        super(Shelf.class);
    }

    @Override
    public void a() {

        a(Condition.b("shelf_name").a((Object) DB.getShelfName()))
                .b(Condition.b("shelf_type").a(0));

        super.a();
    }
}
