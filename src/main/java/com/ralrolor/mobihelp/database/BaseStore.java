/*
 * Shares one SQLiteOpenHelper among all stores of an application; subclasses reach the database
 * through getDatabase. The schema is created at version 1 when the file is first opened.
 */
package com.ralrolor.mobihelp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the SDK's database, one per application, with the tables of ArticleStore and TicketStore.
 * Flags and status are INTEGER columns, so the "0"/"1" text the stores bind compares as numbers.
 */
public class BaseStore {

	/**
	 * Static and created under the class lock; replaced, with the old one closed, when a different
	 * application context arrives.
	 */
	private static Helper helper;

	public BaseStore(Context context) {
		// Comparing application contexts makes every store of one app reuse the same helper,
		// whichever context it was given.
		Context appContext = context.getApplicationContext();
		synchronized (BaseStore.class) {
			if (helper == null || helper.appContext != appContext) {
				if (helper != null) {
					helper.close();
				}
				helper = new Helper(appContext);
			}
		}
	}

	protected SQLiteDatabase getDatabase() {
		// The database is opened, and on first use created through onCreate, here rather than in
		// the constructor.
		return helper.getWritableDatabase();
	}

	private static final class Helper extends SQLiteOpenHelper {

		final Context appContext;

		Helper(Context appContext) {
			super(appContext, "mobihelp.db", null, 1);
			this.appContext = appContext;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE categories (_id TEXT PRIMARY KEY, category_name TEXT, position INTEGER)");
			db.execSQL("CREATE TABLE folders (_id TEXT PRIMARY KEY, folder_name TEXT, position INTEGER, category_id TEXT)");
			db.execSQL("CREATE TABLE articles (_id TEXT PRIMARY KEY, folder_id TEXT, title TEXT, description TEXT,"
					+ " position INTEGER)");
			// Tickets use an INTEGER primary key; notes use an autoincrement row id and keep the
			// server's id in note_id.
			db.execSQL("CREATE TABLE tickets (_id INTEGER PRIMARY KEY, status INTEGER, subject TEXT, description TEXT,"
					+ " created_at TEXT, updated_at TEXT, user_id TEXT, attachment_file_path TEXT)");
			db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, note_id TEXT, created_at TEXT,"
					+ " body TEXT, incoming INTEGER, unread INTEGER, pending INTEGER, source TEXT, retry INTEGER,"
					+ " ticket_id TEXT, attachment_file_path TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
