package com.ralrolor.mobihelp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;

import com.ralrolor.mobihelp.model.Note;
import com.ralrolor.mobihelp.model.TicketDetail;
import com.ralrolor.mobihelp.util.DateUtils;
import com.ralrolor.mobihelp.util.attachment.AttachmentUtils;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local store for tickets and their notes. Write methods notify ticketsUri and notesUri so that
 * observing lists re-query.
 */
public class TicketStore extends BaseStore {

	public static final Uri ticketsUri = Uri

	.parse("sqlite://com.ralrolor.mobihelp.model/tickets");

	public static final Uri notesUri = Uri

	.parse("sqlite://com.ralrolor.mobihelp.model/notes");

	private Context context;

	public TicketStore(Context context) {

		super(context);

		this.context = context.getApplicationContext();

	}

	/**
	 * readNotes reads by index, so this order is its contract. Index 0 is _id, 1 note_id, 2
	 * created_at, 3 body, 4 incoming, 5 unread, 6 pending, 7 source, 8 retry, 9 ticket_id and 10
	 * attachment_file_path.
	 */
	public static final String[] noteColumns = new String[] { "_id", "note_id",
			"created_at", "body", "incoming", "unread", "pending", "source",
			"retry", "ticket_id", "attachment_file_path" };

	/**
	 * Reads only the first row. Returns null for a null, closed or empty cursor. The cursor must
	 * project the columns named below, as getTicket does, and the caller closes it.
	 */
	public static TicketDetail readTicketDetail(Cursor cursor) {

		if (cursor != null && !cursor.isClosed()) {

			{

				if (cursor.moveToFirst()) {

					// Add to object

					long id = cursor.getLong(cursor.getColumnIndex("_id"));

					String desc = cursor.getString(cursor
							.getColumnIndex("description"));

					String subj = cursor.getString(cursor
							.getColumnIndex("subject"));

					String status = cursor.getString(cursor
							.getColumnIndex("status"));

					String timestamp = cursor.getString(cursor
							.getColumnIndex("created_at"));

					String filePath = cursor.getString(cursor
							.getColumnIndex("attachment_file_path"));

					TicketDetail d = new TicketDetail();

					d.setId(id);

					d.setDescription(desc);

					d.setSubject(subj);

					d.setStatus(status);

					d.setCreatedAt(timestamp);

					d.setAttachmentFilePath(filePath);

					return d;

				}

			}

		}

		return null;

	}

	/**
	 * Advances from the cursor's current position, so a fresh cursor yields every row. A flag is
	 * true only when its stored value is 1. A null or closed cursor gives an empty list, never
	 * null.
	 */
	public static List<Note> readNotes(
			Cursor cursor) {

		List<Note> notesList = new ArrayList<Note>();

		if (cursor != null && !cursor.isClosed()) {

			{

				while (cursor.moveToNext()) {

					Note note = new Note();

					note.setId(cursor.getString(0));

					note.setNoteId(cursor.getString(1));

					String ticketId = cursor.getString(9);

					note.setTicketId(ticketId);

					note.setBody(cursor.getString(3));

					note.setCreatedAt(cursor.getString(2));

					note.setIncoming(cursor.getInt(4) == 1);

					note.setPending(cursor.getInt(6) == 1);

					note.setUnread(cursor.getInt(5) == 1);

					note.setSource(cursor.getString(7));

					note.setRetry(cursor.getInt(8) == 1);

					note.setAttachmentFilePath(cursor.getString(10));

					notesList.add(note);

				}

			}

		}

		return notesList;

	}

	private static String twoDaysAgoTimestamp() {

		// 2 * 24 * 3600 * 1000 = 172,800,000 ms, which is below the int limit, so the int product
		// does not overflow before the subtraction widens it to long.
		long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 3600 * 1000;

		Time t = new Time();

		t.set(twoDaysAgo);

		t.switchTimezone("GMT");

		// Convert timestamp to an ISO standard acceptable in sqlitetables.

		String dateAsString = t.format3339(false);

		return dateAsString;

	}

	/**
	 * Returns how many public notes were new. Every statement in the loop shares one transaction,
	 * so any exception logs and rolls back all notes from this call, and 0 is returned.
	 */
	public int insertNotes(JSONArray notesArray, String ticketId) {

		// iterate over the JSON object and get the id and add it to local db.

		int newItems = 0;

		// This set holds note_ids from every ticket, not only ticketId.
		Set<String> existingNoteIds = getSyncedNoteIds(ticketId);

		SQLiteStatement notesStmt;

		notesStmt = getDatabase()

		.compileStatement(

				"INSERT OR REPLACE INTO "

						+ "notes(note_id,ticket_id,created_at,body,unread,pending,incoming,source,retry,attachment_file_path)"

						+ " VALUES (?,?,?,?,?,?,?,?,?,?);");

		try {

			getDatabase().beginTransaction();

			for (int i = 0; i < notesArray.length(); i++) {

				JSONObject jsonNote = notesArray.getJSONObject(i);

				// Each note from the jsonObject

				JSONObject jsonNoteObj = (JSONObject) jsonNote.get("note");

				// Don't add Private notes

				if (jsonNoteObj.getString("private").equals("false")) {

					String id = jsonNoteObj.getString("id");

					if (existingNoteIds.contains(id)) {

						continue;

					}

					++newItems;

					notesStmt.clearBindings();

					boolean isIncoming = jsonNoteObj.getString("incoming")

					.equalsIgnoreCase("true");

					notesStmt.bindString(1, id);

					notesStmt.bindString(2, ticketId);

					notesStmt.bindString(3, DateUtils.formatForDb(jsonNoteObj.getString("created_at")));

					notesStmt.bindString(4, jsonNoteObj.getString("body"));

					// Unread is the inverse of incoming: notes stored as incoming start read, all
					// others start unread. Pending and retry are always 0 for notes taken from the
					// server.
					notesStmt.bindString(5, isIncoming ? "0" : "1");

					notesStmt.bindString(6, "0");

					notesStmt.bindString(7, isIncoming ? "1" : "0");

					notesStmt.bindString(8,

					String.valueOf(jsonNoteObj.getInt("source")));

					notesStmt.bindString(9, "0");

					// Only the first attachment of an incoming note is kept, and only when a
					// context exists and AttachmentUtils accepts the URL. Otherwise slot 10 stays
					// cleared and the column gets NULL.
					if (isIncoming) {

						JSONArray jSONArrayAttachm = jsonNoteObj

						.getJSONArray("attachments");

						String path = null;

						if (jSONArrayAttachm.length() > 0) {

							path = jSONArrayAttachm.getJSONObject(0).getString(

							"attachment_url");

							if (context != null && AttachmentUtils.isAttachmentUrl(path)) {

								path = AttachmentUtils.saveAttachment(context, path);

							} else {

								path = null;

							}

						}

						if (path != null) {

							notesStmt.bindString(10, path);

						}

					}

					notesStmt.execute();

				}

			}

			getDatabase().setTransactionSuccessful();

		} catch (Exception e) {

			Log.d("MOBIHELP", e.getMessage());

			newItems = 0;

		} finally {

			// Runs even after an exception, so the transaction is always closed. Without
			// setTransactionSuccessful, closing it discards the inserts.
			getDatabase().endTransaction();

			notesStmt.close();

		}

		return newItems;

	}

	/**
	 * A non-empty id updates that row and returns the id. Otherwise a new row is inserted and its
	 * row id is returned, or -1 if the insert fails. A non-numeric id throws
	 * NumberFormatException.
	 */
	public long saveNote(Note noteVO) {

		ContentValues noteValues = new ContentValues();

		String ticketId = noteVO.getTicketId();

		noteValues.put("ticket_id", ticketId);

		noteValues.put("created_at", noteVO.getCreatedAt());

		noteValues.put("body", noteVO.getBody());

		noteValues.put("incoming", noteVO.isIncoming() ? "1" : "0");

		noteValues.put("pending", noteVO.isPending() ? "1" : "0");

		noteValues.put("unread", noteVO.isUnread() ? "1" : "0");

		noteValues.put("source", noteVO.getSource());

		noteValues.put("retry", noteVO.isRetry() ? "1" : "0");

		// Leaving an empty path out of the values keeps any path already stored when editing.
		if (noteVO.getAttachmentFilePath() != null && !noteVO.getAttachmentFilePath().isEmpty()) {

			noteValues.put("attachment_file_path", noteVO.getAttachmentFilePath());

		}

		long noteId;

		if (noteVO.getId() != null && !noteVO.getId().isEmpty()) {

			// Editing a note

			noteId = Long.parseLong(noteVO.getId());

			noteValues.put("note_id", noteVO.getNoteId());

			SQLiteDatabase db = getDatabase();

			// noteId went through Long.parseLong, so only a number is placed in the SQL text.
			String where = "_id" + "=" + noteId;

			if (!(db instanceof SQLiteDatabase)) {

				db.update("notes", noteValues, where, null);

			} else {

				SQLiteInstrumentation.update(db, "notes", noteValues, where, null);

			}

		} else {

			SQLiteDatabase db = getDatabase();

			if (!(db instanceof SQLiteDatabase)) {

				noteId = db.insert("notes", null, noteValues);

			} else {

				noteId = SQLiteInstrumentation.insert(db, "notes", null, noteValues);

			}

		}

		context.getContentResolver().notifyChange(ticketsUri, null);

		context.getContentResolver().notifyChange(notesUri, null);

		return noteId;

	}

	/**
	 * Returns 0 on success and -1 when the insert fails or throws. A missing required JSON key
	 * throws JSONException before the try block. EXTRA_FILE_PATH is optional: optString gives ""
	 * when it is absent, so nothing is stored.
	 */
	public long insertTicket(JSONObject jsonObject) throws JSONException {

		ContentValues ticketValues = new ContentValues();

		String ticketId = jsonObject.getString("display_id");

		ticketValues.put("_id", ticketId);

		ticketValues.put("status", jsonObject.getString("status"));

		ticketValues.put("subject", jsonObject.getString("subject"));

		ticketValues.put("description", jsonObject.getString("description"));

		String createdAt = DateUtils.formatForDb(jsonObject.getString("created_at"));

		String updatedAt = DateUtils.formatForDb(jsonObject.getString("updated_at"));

		ticketValues.put("created_at", createdAt);

		ticketValues.put("updated_at", updatedAt);

		ticketValues.put("user_id", jsonObject.getString("requester_id"));

		if (!jsonObject.optString("EXTRA_FILE_PATH").isEmpty()) {

			ticketValues.put("attachment_file_path",

			jsonObject.getString("EXTRA_FILE_PATH"));

		}

		try {

			long inserted;

			SQLiteDatabase d = getDatabase();

			if (!(d instanceof SQLiteDatabase)) {

				inserted = d.insert("tickets", null, ticketValues);

			} else {

				inserted = SQLiteInstrumentation.insert(d, "tickets", null, ticketValues);

			}

			if (inserted == -1) {

				Log.d("MOBIHELP", "Failed to insert existing ticket");

				return -1;

			}

			context.getContentResolver().notifyChange(ticketsUri, null);

		} catch (Exception e) {

			Log.d("MOBIHELP", "Failed to insert existing ticket");

			return -1;

		}

		return 0;

	}

	public void setNoteRetry(long id, boolean doRetry) {

		ContentValues retryValue = new ContentValues();

		retryValue.put("retry", doRetry ? 1 : 0);

		SQLiteDatabase db = getDatabase();

		String where = "_id" + "=" + id;

		if (!(db instanceof SQLiteDatabase)) {

			db.update("notes", retryValue, where, null);

		} else {

			SQLiteInstrumentation.update(db, "notes", retryValue, where, null);

		}

	}

	/**
	 * Status 5 is also what getTicketsForList uses to hide tickets older than two days.
	 */
	public void closeTicket(String ticketId) {

		String updateQuery = "UPDATE tickets SET status = (" + 5 + ")"

		+ " WHERE _id = ?";

		Object[] bindArgs = new Object[] { ticketId };

		SQLiteDatabase db = getDatabase();

		if (!(db instanceof SQLiteDatabase)) {

			db.execSQL(updateQuery, bindArgs);

		} else {

			SQLiteInstrumentation.execSQL(db, updateQuery, bindArgs);

		}

	}

	public Cursor getNotesForTicket(String ticketId) {

		String selection = "ticket_id" + "=?";

		String[] selectionArgs = new String[] { String.valueOf(ticketId) };

		SQLiteDatabase db = getDatabase();

		return !(db instanceof SQLiteDatabase)

		? db.query("notes", noteColumns, selection, selectionArgs, null, null,

		"datetime(created_at,\"localtime\")")

		: SQLiteInstrumentation.query(db, "notes", noteColumns, selection, selectionArgs, null, null,

		"datetime(created_at,\"localtime\")");

	}

	/**
	 * Returns true only when the update ran without an exception. Status "4" calls
	 * updateUnreadFlag before the row is written, so that query still sees the old status, and the
	 * newest note is marked unread only if the stored status was not 4.
	 */
	public boolean updateTicket(JSONObject jsonObject) throws JSONException {

		ContentValues ticketValues = new ContentValues();

		String ticketId = jsonObject.getString("display_id");

		if (jsonObject.getString("status").equalsIgnoreCase("4")) {

			updateUnreadFlag(ticketId);

		}

		ticketValues.put("status", jsonObject.getString("status"));

		ticketValues.put("subject", jsonObject.getString("subject"));

		ticketValues.put("description", jsonObject.getString("description"));

		String createdAt = DateUtils.formatForDb(jsonObject.getString("created_at"));

		String updatedAt = DateUtils.formatForDb(jsonObject.getString("updated_at"));

		ticketValues.put("created_at", createdAt);

		ticketValues.put("updated_at", updatedAt);

		ticketValues.put("user_id", jsonObject.getString("requester_id"));

		boolean updateSuceess;

		if (updatedAt == null || !updatedAt.equals(getTicket(ticketId).getCreatedAt())) {

			try {

				SQLiteDatabase db = getDatabase();

				String[] whereArgs = new String[] { ticketId };

				if (!(db instanceof SQLiteDatabase)) {

					db.update("tickets", ticketValues, "_id=?", whereArgs);

				} else {

					SQLiteInstrumentation.update(db, "tickets", ticketValues, "_id=?", whereArgs);

				}

				updateSuceess = true;

			} catch (Exception e) {

				Log.e("MOBIHELP", "Failed to update existing ticket " + ticketId, e);

				updateSuceess = false;

			}

		} else {

			updateSuceess = false;

		}

		return updateSuceess;

	}

	public Cursor getTicketsForList() {

		SQLiteDatabase db = getDatabase();

		String[] columns = new String[] { "_id", "subject", "description",

		"status", "updated_at", "user_id" };

		// Hides tickets with status 5 last updated more than two days ago and keeps every other
		// ticket. Newest updates come first.
		String selection = " NOT(status == " + 5

		+ " AND datetime(updated_at) < datetime(\'" + twoDaysAgoTimestamp() + "\'))";

		return !(db instanceof SQLiteDatabase)

		? db.query("tickets", columns, selection, null, null, null,

		"updated_at DESC")

		: SQLiteInstrumentation.query(db, "tickets", columns, selection, null, null, null,

		"updated_at DESC");

	}

	/**
	 * Covers the whole notes table, whatever ticketId is passed. Notes saved locally without a
	 * note_id add null to the set.
	 */
	public Set getSyncedNoteIds(String ticketId) {

		SQLiteDatabase db = getDatabase();

		Cursor syncedNotesCursor;

		if (!(db instanceof SQLiteDatabase)) {

			syncedNotesCursor = db

			.query("notes", new String[] { "note_id" }, null, null, null, null, null);

		} else {

			syncedNotesCursor = SQLiteInstrumentation

			.query(db, "notes", new String[] { "note_id" }, null, null, null, null, null);

		}

		Set noteIds = new HashSet();

		while (syncedNotesCursor.moveToNext()) {

			noteIds.add(syncedNotesCursor.getString(0));

		}

		syncedNotesCursor.close();

		return noteIds;

	}

	public Set getTicketIds() {

		SQLiteDatabase db = getDatabase();

		Cursor syncedTicketsCursor;

		if (!(db instanceof SQLiteDatabase)) {

			syncedTicketsCursor = db

			.query("tickets", new String[] { "_id" }, null, null, null, null, null);

		} else {

			syncedTicketsCursor = SQLiteInstrumentation

			.query(db, "tickets", new String[] { "_id" }, null, null, null, null, null);

		}

		Set ticketIds = new HashSet();

		while (syncedTicketsCursor.moveToNext()) {

			ticketIds.add(syncedTicketsCursor.getString(0));

		}

		syncedTicketsCursor.close();

		return ticketIds;

	}

	public void markNotesRead(String ticketId) {

		SQLiteDatabase db = getDatabase();

		String query = "update notes set unread=0 where ticket_id = ?";

		Object[] bindArgs = new Object[] { ticketId };

		if (!(db instanceof SQLiteDatabase)) {

			db.execSQL(query, bindArgs);

		} else {

			SQLiteInstrumentation.execSQL(db, query, bindArgs);

		}

	}

	/**
	 * Maps ticket_id to its unread count, read as a string. Tickets with no unread notes are
	 * absent.
	 */
	public Map getUnreadCounts() {

		SQLiteDatabase db = getDatabase();

		Map unreadMap = new HashMap();

		Cursor cursor;

		if (!(db instanceof SQLiteDatabase)) {

			cursor = db.query("notes", new String[] { "ticket_id", "COUNT(1)" },

			" unread = 1 ", null, "ticket_id", null, null);

		} else {

			cursor = SQLiteInstrumentation.query(db, "notes", new String[] { "ticket_id", "COUNT(1)" },

			" unread = 1 ", null, "ticket_id", null, null);

		}

		while (cursor.moveToNext()) {

			unreadMap.put(cursor.getString(0), cursor.getString(1));

		}

		cursor.close();

		return unreadMap;

	}

	/**
	 * 
	 * This Query
	 * 
	 * update notes set unread = CASE WHEN (select 1 from tickets where _id =
	 * '1406' and status != 4) = 1 THEN 1 ELSE unread END where _id = (select
	 * MAX(_id) from notes where ticket_id = '1406') "
	 * 
	 * is equivalent to this.
	 * 
	 * if(select 1 from tickets where _id = '1406' and status != 4) == 1) then {
	 * update notes set unread = 1 where _id = (select MAX(_id) from notes where
	 * ticket_id = '1406') }
	 * 
	 */

	public void updateUnreadFlag(String ticketId) {

		// Both placeholders take the same ticketId: the first matches tickets._id and the second
		// matches notes.ticket_id. If the ticket has no notes, no row changes.
		String query = " UPDATE notes" + " SET unread = (" + " CASE "
				+ " WHEN ( SELECT 1 FROM tickets WHERE status != 4 AND _id = ? " + " ) == 1"
				+ "  THEN  1" + " ELSE unread " + "END )"
				+ " WHERE _id = ( SELECT MAX( _id ) FROM notes WHERE ticket_id = ? )";

		SQLiteStatement updateStatement = getDatabase().compileStatement(query);

		updateStatement.clearBindings();

		updateStatement.bindString(1, ticketId);

		updateStatement.bindString(2, ticketId);

		updateStatement.execute();

	}

	/**
	 * Returns a single-row cursor with the unread total across all tickets. The caller closes it.
	 */
	public Cursor getUnreadCount() {

		SQLiteDatabase db = getDatabase();

		if (!(db instanceof SQLiteDatabase)) {

			return db.query("notes", new String[] { "COUNT(1)" }, " unread = 1 ", null, null,

			null, null);

		} else {

			return SQLiteInstrumentation.query(db, "notes", new String[] { "COUNT(1)" }, " unread = 1 ", null, null,

			null, null);

		}

	}

	/**
	 * Returns null when no ticket has this _id.
	 */
	public TicketDetail getTicket(String ticketId) {

		TicketDetail d = null;

		String[] columns = new String[] { "_id", "status", "subject", "description", "created_at",

		"attachment_file_path" };

		SQLiteDatabase db = getDatabase();

		Cursor cursor;

		if (!(db instanceof SQLiteDatabase)) {

			cursor = db.query("tickets", columns, "_id = ? ",

			new String[] { ticketId }, null, null, null);

		} else {

			cursor = SQLiteInstrumentation.query(db, "tickets", columns, "_id = ? ",

			new String[] { ticketId }, null, null, null);

		}

		d = readTicketDetail(cursor);

		cursor.close();

		return d;

	}

	/**
	 * Returns notes that are both pending and marked for retry, oldest _id first. The result is
	 * never null.
	 */
	public List<Note> getPendingNotes() {

		List<Note> notesList = null;

		// select * from notes where pending = 1 AND retry = 1;

		SQLiteDatabase db = getDatabase();

		Cursor cursor;

		if (!(db instanceof SQLiteDatabase)) {

			cursor = db.query("notes", noteColumns, "pending = 1 AND retry = 1 ", null, null,

			null, "_id ASC ");

		} else {

			cursor = SQLiteInstrumentation.query(db, "notes", noteColumns, "pending = 1 AND retry = 1 ", null, null,

			null, "_id ASC ");

		}

		notesList = readNotes(cursor);

		cursor.close();

		return notesList;

	}

}
