/*
 * Robolectric tests for the FendalorCalendar plugin on the shadow calendar provider: permission
 * handling, which calendars are listed, how events are inserted, updated and deleted, and how
 * recurrence is stored. The helpers write rows straight through the content resolver, as a sync
 * adapter or another app would, and then read them back. The plugin may only touch events it
 * created, and each test checks that rows from elsewhere stay unchanged.
 */
package ai.fendalor.health;

import static ai.fendalor.health.Jobs.*;
import static org.junit.Assert.*;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import host.Device;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calendar access, listing, writing and deleting events. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
  static final String CAL = "FendalorCalendar";

  /**
   * Grants both read and write, since every plugin method checks the calendar permission first.
   */
  private static Device granted() {
    Device d = new Device(launch());
    d.grant(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    return d;
  }

  /** A calendar as a sync adapter adds it. */
  private static long calendar(Device d, String name, int access) {
    ContentValues v = new ContentValues();
    v.put(Calendars.CALENDAR_DISPLAY_NAME, name);
    v.put(Calendars.ACCOUNT_NAME, "me@example.org");
    v.put(Calendars.CALENDAR_ACCESS_LEVEL, access);
    // The caller_is_syncadapter query parameter marks the insert as coming from a sync adapter,
    // which the provider requires before it accepts a new calendar.
    return ContentUris.parseId(d.app.getContentResolver().insert(Calendars.CONTENT_URI.buildUpon()
        .appendQueryParameter("caller_is_syncadapter", "true").build(), v));
  }

  /** An event the user (another app) made. */
  private static long foreignEvent(Device d, long calendarId) {
    ContentValues v = new ContentValues();
    v.put(Events.CALENDAR_ID, calendarId);
    v.put(Events.TITLE, "dentist");
    // Only a start time and no tag, so the plugin must treat this row as not its own.
    v.put(Events.DTSTART, 1_000_000L);
    return ContentUris.parseId(d.app.getContentResolver().insert(Events.CONTENT_URI, v));
  }

  /** The event's title, rrule, duration and dtend; null when it is gone. */
  private static String[] event(Device d, long id) {
    // Returns null when the query finds no row, which is how the tests detect a deletion.
    try (Cursor c = d.app.getContentResolver().query(ContentUris.withAppendedId(Events.CONTENT_URI, id),
        new String[] { Events.TITLE, Events.RRULE, Events.DURATION, Events.DTEND }, null, null, null)) {
      return c.moveToFirst() ? new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) } : null;
    }
  }

  @Test
  public void withoutPermissionEveryMethodRejects() throws Exception {
    Device d = new Device(launch());
    // Before any grant, status reports "prompt".
    assertEquals("prompt", data(d.call(CAL, "status", null)).getString("permission"));
    for (String m : new String[] { "listCalendars", "upsertEvent", "deleteEvent", "deleteAllFendalor" }) {
      // Every data method rejects with no_permission whatever its arguments.
      assertEquals(m, "no_permission", error(d.call(CAL, m, json("id", 1, "start", 1000))));
    }
    // requestAccess reports "denied" while nothing is granted and "granted" afterwards.
    assertEquals("denied", data(d.call(CAL, "requestAccess", null)).getString("permission"));
    d.grant(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    assertEquals("granted", data(d.call(CAL, "requestAccess", null)).getString("permission"));
  }

  @Test
  public void listCalendarsReturnsWritableOnesWithOwnerFromTheAccessLevel() throws Exception {
    Device d = granted();
    calendar(d, "Mine", Calendars.CAL_ACCESS_OWNER);
    calendar(d, "Shared", Calendars.CAL_ACCESS_CONTRIBUTOR);
    calendar(d, "Holidays", Calendars.CAL_ACCESS_READ);
    // The read-only Holidays calendar is left out, and owner comes from the access level: OWNER
    // gives true, CONTRIBUTOR gives false.
    JSONArray cals = data(d.call(CAL, "listCalendars", null)).getJSONArray("calendars");
    assertEquals(2, cals.length());
    assertEquals("Mine", cals.getJSONObject(0).getString("name"));
    assertTrue(cals.getJSONObject(0).getBoolean("owner"));
    assertFalse(cals.getJSONObject(1).getBoolean("owner"));
  }

  @Test
  public void upsertEventInsertsUpdatesOnlyOwnTaggedEventsAndStoresRecurrence() throws Exception {
    Device d = granted();
    long cal = calendar(d, "Mine", Calendars.CAL_ACCESS_OWNER);
    long start = 1_800_000_000_000L;
    long id = data(d.call(CAL, "upsertEvent", json("calendarId", cal, "title", "walk", "start", start, "tag", "w1"))).getLong("id");
    // Passing an own event's id updates that row and returns the same id.
    assertEquals(id, data(d.call(CAL, "upsertEvent", json("id", id, "title", "long walk", "start", start, "tag", "w1"))).getLong("id"));
    assertEquals("long walk", event(d, id)[0]);

    long foreign = foreignEvent(d, cal);
    // The id of an event from another app is not overwritten: the plugin inserts a new event, and
    // the dentist title stays.
    long copy = data(d.call(CAL, "upsertEvent", json("id", foreign, "calendarId", cal, "title", "walk", "start", start, "tag", "w2"))).getLong("id");
    assertNotEquals(foreign, copy);
    assertEquals("dentist", event(d, foreign)[0]);

    // A recurring event with an end 90 minutes after its start is stored as DURATION "PT90M" with
    // DTEND null, the form the provider expects for recurring rows.
    long weekly = data(d.call(CAL, "upsertEvent", json("calendarId", cal, "start", start, "end", start + 90 * 60_000,
        "rrule", "FREQ=WEEKLY"))).getLong("id");
    String[] e = event(d, weekly);
    assertEquals("FREQ=WEEKLY", e[1]);
    assertEquals("PT90M", e[2]);
    assertNull(e[3]);
    // An all-day recurring event without an end gets duration P1D.
    long allDay = data(d.call(CAL, "upsertEvent", json("calendarId", cal, "start", start, "allDay", true, "rrule", "FREQ=DAILY"))).getLong("id");
    assertEquals("P1D", event(d, allDay)[2]);

    assertEquals("bad_start", error(d.call(CAL, "upsertEvent", json("calendarId", cal, "title", "no start"))));
  }

  @Test
  public void deletesTouchOnlyThisAppsEvents() throws Exception {
    Device d = granted();
    long cal = calendar(d, "Mine", Calendars.CAL_ACCESS_OWNER);
    long other = calendar(d, "Other", Calendars.CAL_ACCESS_OWNER);
    long foreign = foreignEvent(d, cal);
    long[] mine = new long[3];
    for (int i = 0; i < 3; i++) {
      // Events 0 and 1 go to the first calendar and event 2 to the second.
      mine[i] = data(d.call(CAL, "upsertEvent", json("calendarId", i < 2 ? cal : other, "start", 1000 + i, "tag", "t" + i))).getLong("id");
    }
    // mine:true on a foreign event leaves it in place.
    d.call(CAL, "deleteEvent", json("id", foreign, "mine", true));
    assertNotNull(event(d, foreign));
    d.call(CAL, "deleteEvent", json("id", mine[0], "mine", true));
    assertNull(event(d, mine[0]));

    // Limited to the given calendar: mine[0] is already gone, so only mine[1] is deleted (count
    // 1), and the event in the other calendar and the foreign one remain.
    assertEquals(1, data(d.call(CAL, "deleteAllFendalor", json("calendarId", cal))).getInt("deleted"));
    assertNull(event(d, mine[1]));
    assertNotNull(event(d, mine[2]));
    assertNotNull(event(d, foreign));
  }
}
