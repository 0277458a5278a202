/*
 * ORMLite open helper for the SQLite file data.db at schema version 5, with table configuration
 * read from a raw resource. Each upgrade step is a migration object for one target version, and
 * onUpgrade runs every step above the stored version in ascending order. Each statement goes
 * through execSQL, which logs a failing statement and moves on, so an upgrade continues past
 * errors instead of stopping.
 */
package ch.miveno.android.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ch.miveno.mediamarkt.android.R;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    public DatabaseHelper(Context context) {
        // Raising the version number makes onUpgrade run with the old number, so each new version
        // needs a matching step there.
        super(context, "data.db", null, 5, R.raw.ormlite_config);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, com.j256.ormlite.support.ConnectionSource connectionSource) {
    }


    /**
     * An SQLException is logged and swallowed. The remaining steps still run, and the stored
     * version still advances, so each statement of a step runs through execSQL below.
     */
    private void runMigration(SQLiteDatabase database, net.brineza.util.ConsumerFunction<SQLiteDatabase, SQLException> migration) {
        try {
            migration.accept(database);
        } catch (SQLException e) {
            Log.w(TAG, "could not run DB upgrade script", e);
        }
    }

    /** A failed statement is logged, and the step's next statements still run. */
    private static void execSQL(SQLiteDatabase database, String sql) {
        try {
            database.execSQL(sql);
        } catch (SQLException e) {
            Log.w(TAG, "could not run DB upgrade statement: " + sql, e);
        }
    }

    private final net.brineza.util.ConsumerFunction<SQLiteDatabase, SQLException> migrationToV2 = new net.brineza.util.ConsumerFunction<SQLiteDatabase, SQLException>() {
        @Override
        public void accept(SQLiteDatabase database) throws SQLException {
            // Rows already in the table take the column default, here 0.
            execSQL(database, "alter table deal add column details_loaded smallint default 0");
        }
    };

    private final net.brineza.util.ConsumerFunction<SQLiteDatabase, SQLException> migrationToV3 = new net.brineza.util.ConsumerFunction<SQLiteDatabase, SQLException>() {
        @Override
        public void accept(SQLiteDatabase database) throws SQLException {
            execSQL(database, "alter table UserSettings add column contest_answered smallint default 0");
        }
    };

    private final net.brineza.util.ConsumerFunction<SQLiteDatabase, SQLException> migrationToV4 = new net.brineza.util.ConsumerFunction<SQLiteDatabase, SQLException>() {
        @Override
        public void accept(SQLiteDatabase database) throws SQLException {
            // Each added column fills existing rows with its default, either 0 or an empty string.
            execSQL(database, "alter table UserSettings add column newsletter smallint default 0");
            execSQL(database, "alter table User add column common_friends_count smallint default 0");
            execSQL(database, "alter table User add column trades_count smallint default 0");
            execSQL(database, "alter table Deal add column variable_pricing smallint default 0");
            execSQL(database, "alter table Deal add column offer_text varchar default ''");
            execSQL(database, "alter table Deal add column logo_with_background_id bigint default 0");
            execSQL(database, "alter table Product add column requires_phone_number smalling default 0");
            execSQL(database, "alter table Address add column phone varchar default ''");
        }
    };

    private final net.brineza.util.ConsumerFunction<SQLiteDatabase, SQLException> migrationToV5 = new net.brineza.util.ConsumerFunction<SQLiteDatabase, SQLException>() {
        @Override
        public void accept(SQLiteDatabase database) throws SQLException {
            // Images already stored get width and height 0.
            execSQL(database, "alter table Image add column width integer default 0");
            execSQL(database, "alter table Image add column height integer default 0");
            // delete the images referenced as deal overview images
            execSQL(database, String.format(
                "delete from Image where %s in (select %s from Deal)",
                "id", "image_overview_id"
            ));
            // point every deal's overview image to the 'empty' image
            execSQL(database, String.format(
                "update Deal set %s = (select %s from Image where %s = 'empty')",
                "image_overview_id", "id", "base_url"
            ));
        }
    };

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade(" + "oldVersion = " + oldVersion + ", newVersion = " + newVersion + ")");

        // The checks are separate ifs, not else-if, so an old database passes through every later
        // step in order. For example, oldVersion 2 runs V3, V4 and then V5, and oldVersion 4 runs
        // only V5.
        if (oldVersion == 1) {
            runMigration(database, migrationToV2);
        }
        if (oldVersion <= 2) {
            runMigration(database, migrationToV3);
        }
        if (oldVersion <= 3) {
            runMigration(database, migrationToV4);
        }
        if (oldVersion <= 4) {
            runMigration(database, migrationToV5);
        }
    }
}
