/*
 * Runs a schema migration step on the given database with raw SQL: it rebuilds the Highlight table
 * from its adapter's table name and create statement, then creates the Cache table.
 */
package jp.velvaro.mdviewer.data.migration;

import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.sql.migration.BaseMigration;

import jp.velvaro.mdviewer.data.model.Cache$Adapter;
import jp.velvaro.mdviewer.data.model.Highlight$Adapter;

import proguard.annotation.Keep;

@Keep
public class Migration1 extends BaseMigration {

    @Override
    public void a(SQLiteDatabase database) {

        Highlight$Adapter highlight = new Highlight$Adapter();

        // Highlightテーブルを作り直す
        String dropHighlight = String.format("DROP TABLE %s;", highlight.c());
        // DROP TABLE without IF EXISTS throws if the table is absent, and it discards any stored
        // highlight rows.
        database.execSQL(dropHighlight);
        database.execSQL(highlight.i());

        // Cacheテーブルを追加
        Cache$Adapter cache = new Cache$Adapter();
        database.execSQL(cache.i());
    }

}
