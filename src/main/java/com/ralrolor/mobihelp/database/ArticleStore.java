package com.ralrolor.mobihelp.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.ralrolor.mobihelp.model.Article;
import com.ralrolor.mobihelp.model.Category;
import com.ralrolor.mobihelp.model.Folder;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.List;

/**
 * Keeps help articles, their folders and categories in local SQLite tables, and serves them as
 * cursors.
 */
public class ArticleStore extends BaseStore {

	public static final Uri articlesUri = Uri
			.parse("sqlite://com.ralrolor.mobihelp.model/articles");

	public static final Uri foldersUri = Uri
			.parse("sqlite://com.ralrolor.mobihelp.model/folders");

	/**
	 * This is static, so each new store overwrites it. It holds the application context rather
	 * than the caller's context, so the notify in insertArticles does not keep an activity alive.
	 */
	protected static Context appContext;

	public ArticleStore(Context context) {
		super(context);
		appContext = context.getApplicationContext();
	}

	private static final String[] articleColumns = { "_id", "folder_id",
			"title", "description" };

	private static final String[] categoryColumns = { "_id", "category_name" };

	public Cursor getArticlesByFolder(String mFolderId) {
		SQLiteDatabase db = getDatabase();
		// A non-null db is always an SQLiteDatabase, so reads take the SQLiteInstrumentation
		// branch. The same pattern repeats in every method below.
		return !(db instanceof SQLiteDatabase)
				? db.query("articles", articleColumns, "folder_id=?",
						new String[] { mFolderId }, null, null, null)
				: SQLiteInstrumentation.query(db, "articles",
						articleColumns, "folder_id=?",
						new String[] { mFolderId }, null, null, null);
	}

	/**
	 * INSERT OR REPLACE overwrites a folder whose _id already exists, so re-sending the same list
	 * leaves one row per folder. Unlike insertArticles, this sends no change notification.
	 */
	public void insertFolders(String categoryId,
			List<Folder> folders) {
		SQLiteStatement folderStmt = getDatabase()
				.compileStatement(
						"INSERT OR REPLACE INTO folders(_id,folder_name,position,category_id) VALUES (?,?,?,?);");
		getDatabase().beginTransaction();
		try {
			for (int i = 0; i < folders.size(); i++) {
				Folder fi = folders.get(i);
				folderStmt.clearBindings();
				folderStmt.bindString(1, fi.getId());
				folderStmt.bindString(2, fi.getName());
				folderStmt.bindString(3, fi.getPosition());
				folderStmt.bindString(4, categoryId);
				folderStmt.execute();
			}
			getDatabase().setTransactionSuccessful();
		} finally {
			getDatabase().endTransaction();
			folderStmt.close();
		}
	}

	public void insertArticles(List<Article> articlesList) {
		SQLiteStatement articleStmt = getDatabase()
				.compileStatement(
						"INSERT OR REPLACE INTO articles(_id,folder_id,title,description,position) VALUES (?,?,?,?,?);");
		getDatabase().beginTransaction();
		try {
			for (int i = 0; i < articlesList.size(); i++) {
				Article ai = articlesList.get(i);
				articleStmt.clearBindings();
				articleStmt.bindString(1, ai.getId());
				articleStmt.bindString(2, ai.getFolderId());
				articleStmt.bindString(3, ai.getTitle());
				articleStmt.bindString(4, ai.getDescription());
				// The int position is bound as text, like every other column here.
				articleStmt.bindString(5, Integer.toString(ai.getPosition()));
				articleStmt.execute();
			}
			getDatabase().setTransactionSuccessful();
		} finally {
			getDatabase().endTransaction();
			articleStmt.close();
		}
		// Observers are notified only after endTransaction, so a re-query sees the committed rows.
		appContext.getContentResolver().notifyChange(articlesUri, null);
	}

	public Cursor getArticle(String articleId) {
		SQLiteDatabase db = getDatabase();
		return !(db instanceof SQLiteDatabase)
				? db.query("articles", articleColumns, "_id=?",
						new String[] { articleId }, null, null, null)
				: SQLiteInstrumentation.query(db, "articles",
						articleColumns, "_id=?",
						new String[] { articleId }, null, null, null);
	}

	public void insertCategories(List<Category> categories) {
		SQLiteStatement categoryStmt = getDatabase()
				.compileStatement(
						"INSERT OR REPLACE INTO categories (_id,category_name,position) VALUES (?,?,?);");
		getDatabase().beginTransaction();
		try {
			for (int i = 0; i < categories.size(); i++) {
				Category ci = categories.get(i);
				categoryStmt.clearBindings();
				categoryStmt.bindString(1, ci.getId());
				categoryStmt.bindString(2, ci.getName());
				categoryStmt.bindString(3, ci.getPosition());
				categoryStmt.execute();
			}
			getDatabase().setTransactionSuccessful();
		} finally {
			getDatabase().endTransaction();
			categoryStmt.close();
		}
	}

	/**
	 * Only article rows are removed. Folders remain, but they drop out of getFoldersWithCategories
	 * until articles referencing them are inserted again.
	 */
	public void clearArticles() {
		SQLiteDatabase db = getDatabase();
		if (!(db instanceof SQLiteDatabase)) {
			db.delete("articles", null, null);
		} else {
			SQLiteInstrumentation.delete(db, "articles", null, null);
		}
	}

	public Cursor getFoldersWithCategories() {
		SQLiteDatabase db = getDatabase();
		// The join with articles keeps only folders that hold at least one article. DISTINCT
		// collapses the one-row-per-article result back to one row per folder. Rows are ordered by
		// category position first, then folder position.
		String query = "SELECT DISTINCT folders.*,categories.category_name FROM categories"
				+ " JOIN folders ON folders.category_id = categories._id"
				+ " JOIN articles ON folders._id = articles.folder_id"
				+ " ORDER BY categories.position,folders.position";
		return !(db instanceof SQLiteDatabase)
				? db.rawQuery(query, null)
				: SQLiteInstrumentation.rawQuery(db, query, null);
	}
	public Cursor getAllArticles() {
		SQLiteDatabase db = getDatabase();
		return !(db instanceof SQLiteDatabase)
				? db.query("articles", articleColumns, null,
						null, null, null, null)
				: SQLiteInstrumentation.query(db, "articles",
						articleColumns, null,
						null, null, null, null);
	}
	
	public Cursor getArticleIds() {
		SQLiteDatabase db = getDatabase();
		String[] columns = {"_id"};
		return !(db instanceof SQLiteDatabase)
				? db.query("articles", columns, null,
						null, null, null, null)
				: SQLiteInstrumentation.query(db, "articles",
						columns, null,
						null, null, null, null);
	}

}
