/*
 * Serves SMS, MMS and contact rows from a single in-memory SQLite database, mapping each URI to
 * one table plus column filters taken from its path.
 */
package phonestore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone's own message and contact stores, which only a real phone has: one
 * SQLite-backed ContentProvider that serves the "sms", "mms" and "com.android.contacts"
 * authorities with the tables and URIs the app reads and writes. The start and the tests register
 * it with Robolectric under each of its AUTHORITIES and put messages and contacts into it as the
 * phone would.
 *
 * content://sms[/inbox|sent|draft|outbox|failed|queued][/id], content://mms[/inbox][/id[/addr]],
 * content://com.android.contacts/contacts[/id[/photo]] and .../phone_lookup/number.
 */
public class PhoneStore extends ContentProvider {

	public static final String[] AUTHORITIES = { "sms", "mms", "com.android.contacts" };

	private static final List<String> BOXES = Arrays.asList("all", "inbox", "sent", "draft", "outbox", "failed", "queued");

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
						+ " date INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER DEFAULT 1,"
						+ " subject TEXT, body TEXT, reply_path_present INTEGER DEFAULT 0, service_center TEXT)");
				db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
						+ " msg_box INTEGER DEFAULT 1, read INTEGER DEFAULT 0, sub TEXT, sub_cs INTEGER)");
				db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT, type INTEGER)");
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, number TEXT, data15 BLOB)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** Which table a URI names, and the column filter that its path adds. */
	private static final class Target {
		String table;
		final List<String> where = new ArrayList<String>();
		final List<String> args = new ArrayList<String>();
		ContentValues fixed = new ContentValues();

		void filter(String column, String value) {
			where.add(column + " = ?");
			args.add(value);
			fixed.put(column, value);
		}

		String selection(String selection) {
			List<String> all = new ArrayList<String>(where);
			if (selection != null && selection.length() > 0) {
				all.add("(" + selection + ")");
			}
			return all.isEmpty() ? null : android.text.TextUtils.join(" AND ", all);
		}

		String[] args(String[] selectionArgs) {
			List<String> all = new ArrayList<String>(args);
			if (selectionArgs != null) {
				all.addAll(Arrays.asList(selectionArgs));
			}
			return all.toArray(new String[all.size()]);
		}
	}

	private static Target target(Uri uri) {
		Target t = new Target();
		List<String> path = uri.getPathSegments();
		String first = path.isEmpty() ? null : path.get(0);
		if ("sms".equals(uri.getAuthority())) {
			t.table = "sms";
			if (first != null && BOXES.contains(first)) {
				if (!"all".equals(first)) {
					t.filter("type", String.valueOf(BOXES.indexOf(first)));
				}
			} else if (first != null) {
				t.filter("_id", first);
			}
		} else if ("mms".equals(uri.getAuthority())) {
			t.table = "pdu";
			if ("inbox".equals(first)) {
				t.filter("msg_box", "1");
			} else if (first != null && path.size() > 1 && "addr".equals(path.get(1))) {
				t.table = "addr";
				t.filter("msg_id", first);
			} else if (first != null) {
				t.filter("_id", first);
			}
		} else if ("com.android.contacts".equals(uri.getAuthority())) {
			t.table = "contacts";
			if ("phone_lookup".equals(first) && path.size() > 1) {
				// The lookup matches the number exactly, whereas the phone's lookup compares phone
				// numbers loosely, ignoring formatting.
				t.filter("number", path.get(1));
			} else if (path.size() > 1) {
				t.filter("_id", path.get(1));
			}
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return t;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Target t = target(uri);
		Cursor c = mHelper.getReadableDatabase().query(t.table, projection, t.selection(selection),
				t.args(selectionArgs), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Target t = target(uri);
		ContentValues row = new ContentValues(values);
		row.putAll(t.fixed);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		if ("sms".equals(t.table) && !row.containsKey("thread_id")) {
			// Like the phone, every address has one conversation thread.
			row.put("thread_id", threadId(db, row.getAsString("address")));
		}
		long id = db.insert(t.table, null, row);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority()), id);
	}

	/**
	 * The phone keeps conversation threads in a separate threads table that MMS shares. Here a
	 * thread id comes only from sms rows: an address reuses its first existing thread id,
	 * otherwise it gets one above the largest.
	 */
	private static long threadId(SQLiteDatabase db, String address) {
		Cursor c = db.rawQuery("SELECT thread_id FROM sms WHERE address = ? UNION ALL SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms",
				new String[] { String.valueOf(address) });
		try {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Target t = target(uri);
		int count = mHelper.getWritableDatabase().update(t.table, values, t.selection(selection), t.args(selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Target t = target(uri);
		int count = mHelper.getWritableDatabase().delete(t.table, t.selection(selection), t.args(selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI gives null here, whereas the phone's providers report a MIME type for their
		// URIs.
		return null;
	}
}
