/*
 * Stand-in for the system calendar provider (authority com.android.calendar), which Robolectric
 * lacks: Calendars and Events in an SQLite database, with the columns the app reads and writes.
 * It starts empty, as a device without calendars; calendars are added as a sync adapter would.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

public class CalendarProviderStub extends ContentProvider {
  private SQLiteOpenHelper db;

  @Override
  public boolean onCreate() {
    db = new SQLiteOpenHelper(getContext(), null, null, 1) {
      @Override public void onCreate(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, " + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, "
            + Calendars.ACCOUNT_NAME + " TEXT, " + Calendars.ACCOUNT_TYPE + " TEXT, " + Calendars.OWNER_ACCOUNT + " TEXT, "
            + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER, " + Calendars.IS_PRIMARY + " INTEGER DEFAULT 0, "
            + Calendars.VISIBLE + " INTEGER DEFAULT 1)");
        d.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY, " + Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, "
            + Events.DESCRIPTION + " TEXT, " + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, "
            + Events.ALL_DAY + " INTEGER, " + Events.EVENT_TIMEZONE + " TEXT, " + Events.RRULE + " TEXT, "
            + Events.DURATION + " TEXT, " + Events.CUSTOM_APP_PACKAGE + " TEXT, " + Events.CUSTOM_APP_URI + " TEXT)");
      }

      @Override public void onUpgrade(SQLiteDatabase d, int from, int to) {}
    };
    return true;
  }

  /** content://com.android.calendar/calendars or /events, optionally followed by a row id. */
  private static String table(Uri uri) {
    String t = uri.getPathSegments().get(0);
    if (t.equals("calendars")) return "Calendars";
    if (t.equals("events")) return "Events";
    throw new IllegalArgumentException("unknown uri " + uri);
  }

  private static String where(Uri uri, String selection) {
    if (uri.getPathSegments().size() < 2) return selection;
    return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
  }

  private static String[] args(Uri uri, String[] selectionArgs) {
    if (uri.getPathSegments().size() < 2) return selectionArgs;
    int n = selectionArgs == null ? 0 : selectionArgs.length;
    String[] out = new String[n + 1];
    out[0] = uri.getLastPathSegment();
    if (n > 0) System.arraycopy(selectionArgs, 0, out, 1, n);
    return out;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return db.getReadableDatabase().query(table(uri), projection, where(uri, selection), args(uri, selectionArgs),
        null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Inserts any row as given, with no caller or column checks. The platform provider lets only
    // sync adapters insert calendars and requires a start time, a time zone and an end or duration
    // for events.
    long id = db.getWritableDatabase().insert(table(uri), null, values);
    return id < 0 ? null : ContentUris.withAppendedId(uri, id);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return db.getWritableDatabase().update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return db.getWritableDatabase().delete(table(uri), where(uri, selection), args(uri, selectionArgs));
  }

  /**
   * Returns null for every uri, whereas the platform calendar provider reports a MIME type for its
   * calendar and event uris.
   */
  @Override
  public String getType(Uri uri) { return null; }
}
