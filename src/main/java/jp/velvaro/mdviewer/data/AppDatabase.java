/*
 * Registers the app's thirteen table adapters and three migrations under one database name and
 * version, so that DBFlow can create the tables for a new install and upgrade the tables of an
 * older database file. The constructor does all the work, and FlowManager reaches it through the
 * service entry rather than through a direct reference.
 */
package jp.velvaro.mdviewer.data;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;

import jp.velvaro.mdviewer.data.migration.Migration1;
import jp.velvaro.mdviewer.data.migration.Migration3NormalShelf;
import jp.velvaro.mdviewer.data.migration.Migration3SecretShelf;
import jp.velvaro.mdviewer.data.model.Author$Adapter;
import jp.velvaro.mdviewer.data.model.Book$Adapter;
import jp.velvaro.mdviewer.data.model.Bookmark$Adapter;
import jp.velvaro.mdviewer.data.model.Cache$Adapter;
import jp.velvaro.mdviewer.data.model.Highlight$Adapter;
import jp.velvaro.mdviewer.data.model.Publisher$Adapter;
import jp.velvaro.mdviewer.data.model.Right$Adapter;
import jp.velvaro.mdviewer.data.model.Series$Adapter;
import jp.velvaro.mdviewer.data.model.Shelf$Adapter;
import jp.velvaro.mdviewer.data.model.ShelfBook$Adapter;
import jp.velvaro.mdviewer.data.model.ShelfSeries$Adapter;
import jp.velvaro.mdviewer.data.model.User$Adapter;
import jp.velvaro.mdviewer.data.model.UserBook$Adapter;

/**
 * The database registry that DBFlow's code generator would write: the app's tables and the
 * migrations of each version. FlowManager loads it as a service
 * (META-INF/services/com.raizlabs.android.dbflow.config.DatabaseDefinition).
 */
public class AppDatabase extends DatabaseDefinition {
    public static final String NAME = "AppDatabase";
    /**
     * Migrations are registered under the version they bring the database to, so only 1 and 3 have
     * steps here. Raising VERSION without adding a migration for the new number gives older
     * databases no upgrade step.
     */
    public static final int VERSION = 3;

    public AppDatabase() {
        super(NAME, VERSION);
        // Each adapter maps one model class to its table, and a model whose adapter is not added
        // here stays unknown to FlowManager.
        addModelAdapter(new User$Adapter());
        addModelAdapter(new Publisher$Adapter());
        addModelAdapter(new Author$Adapter());
        addModelAdapter(new Series$Adapter());
        addModelAdapter(new Book$Adapter());
        addModelAdapter(new UserBook$Adapter());
        addModelAdapter(new Shelf$Adapter());
        addModelAdapter(new ShelfBook$Adapter());
        addModelAdapter(new ShelfSeries$Adapter());
        addModelAdapter(new Right$Adapter());
        addModelAdapter(new Bookmark$Adapter());
        addModelAdapter(new Highlight$Adapter());
        addModelAdapter(new Cache$Adapter());
        addMigration(1, new Migration1());
        // Two migrations share version 3. DBFlow keeps a list per version and runs the list in the
        // order added, so the normal-shelf migration runs before the secret-shelf one.
        addMigration(3, new Migration3NormalShelf());
        addMigration(3, new Migration3SecretShelf());
    }
}
