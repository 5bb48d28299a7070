/*
 * Gives the web layer calendar access: it reports and requests the calendar permission, lists
 * writable calendars, creates or updates events, deletes one event, and bulk-deletes tagged
 * events. Each data method checks ok() first and rejects with no_permission when access is
 * missing. upsertEvent marks tagged events with this package and a TAG_PREFIX URI. The tagged
 * update path and deleteAllFendalor both filter on that package, so untagged user events stay out
 * of those paths. Numeric inputs go through num, which accepts only JSON numbers.
 */
package ai.fendalor.health;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.TimeZone;

@CapacitorPlugin(
    name = "FendalorCalendar",
    permissions = {
        @Permission(alias = "calendar", strings = {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
        })
    }
)
public class CalendarPlugin extends Plugin {

    // Tag estable con la que marcamos cada evento que creamos, para poder
    // localizarlo/limpiarlo más adelante sin tocar nada del usuario.
    static final String TAG_PREFIX = "fendalor://cal106/";

    // Returns the value only when it is a JSON number, cut to a long (1.9 becomes 1); a missing
    // key or a string such as "123" gives null.
    private static Long num(PluginCall c, String k) {
        Object v = c.getData().opt(k);
        if (v instanceof Number) return ((Number) v).longValue();
        return null;
    }

    // Falls back to def whenever the one-argument overload would return null.
    private static long num(PluginCall c, String k, long def) {
        Long v = num(c, k);
        return v == null ? def : v;
    }

    // True only when the calendar alias, which covers both READ_CALENDAR and WRITE_CALENDAR,
    // reports GRANTED.
    private boolean ok() {
        return getPermissionState("calendar") == PermissionState.GRANTED;
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject r = new JSObject();
        // Lowercased so the web side always receives a lower-case state name.
        r.put("permission", getPermissionState("calendar").toString().toLowerCase());
        call.resolve(r);
    }

    @PluginMethod
    public void requestAccess(PluginCall call) {
        // Skips the system prompt when access is already granted; otherwise permCb resolves the
        // call after the prompt.
        if (ok()) {
            JSObject r = new JSObject(); r.put("permission", "granted");
            call.resolve(r); return;
        }
        requestPermissionForAlias("calendar", call, "permCb");
    }

    @PermissionCallback
    private void permCb(PluginCall call) {
        JSObject r = new JSObject();
        // A denial still resolves rather than rejects, so the caller only ever sees granted or
        // denied here.
        r.put("permission", ok() ? "granted" : "denied");
        call.resolve(r);
    }

    @PluginMethod
    public void listCalendars(PluginCall call) {
        if (!ok()) { call.reject("no_permission"); return; }
        JSArray out = new JSArray();
        String[] proj = {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.IS_PRIMARY,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.VISIBLE,
            CalendarContract.Calendars.OWNER_ACCOUNT
        };
        // Solo calendarios escribibles (acceso de colaborador o superior).
        String sel = CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">=?";
        // Calendars below contributor access are filtered out, so read-only calendars never appear
        // in the list.
        String[] sa = { String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR) };
        try (Cursor c = getContext().getContentResolver().query(
            CalendarContract.Calendars.CONTENT_URI, proj, sel, sa, null)) {
            // A null cursor simply yields an empty calendars array.
            while (c != null && c.moveToNext()) {
                JSObject o = new JSObject();
                o.put("id", c.getLong(0));
                o.put("name", c.getString(1));
                o.put("account", c.getString(2));
                o.put("primary", c.getInt(4) == 1);
                o.put("accountType", c.getString(5));
                o.put("visible", c.getInt(6) == 1);
                // Uses the access-level column, not IS_PRIMARY, so owner is true for any calendar
                // at CAL_ACCESS_OWNER level or higher.
                o.put("owner", c.getInt(3) >= CalendarContract.Calendars.CAL_ACCESS_OWNER);
                o.put("ownerAccount", c.getString(7));
                out.put(o);
            }
        } catch (Exception e) {
            // Any query failure rejects the whole call, and rows already collected are discarded.
            call.reject("query_failed"); return;
        }
        JSObject res = new JSObject();
        res.put("calendars", out);
        call.resolve(res);
    }

    @PluginMethod
    public void upsertEvent(PluginCall call) {
        if (!ok()) { call.reject("no_permission"); return; }
        ContentResolver cr = getContext().getContentResolver();
        ContentValues v = new ContentValues();

        long start = num(call, "start", 0);
        // A missing end defaults to one hour after start, e.g. start 1,000,000 gives end
        // 4,600,000.
        long end = num(call, "end", start + 3_600_000);
        // A missing start falls back to 0 and is rejected here.
        if (start <= 0) { call.reject("bad_start"); return; }
        boolean allDay = call.getBoolean("allDay", false);
        String rrule = call.getString("rrule", null);

        v.put(CalendarContract.Events.TITLE, call.getString("title", ""));
        v.put(CalendarContract.Events.DESCRIPTION, call.getString("notes", ""));
        v.put(CalendarContract.Events.DTSTART, start);
        v.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        // All-day events are stored in UTC; timed events use the device's current zone.
        String tz = allDay ? "UTC" : TimeZone.getDefault().getID();
        v.put(CalendarContract.Events.EVENT_TIMEZONE, tz);

        String duration = call.getString("duration", null);

        String tag = call.getString("tag", null);
        // A tagged event gets this package and a TAG_PREFIX URI, which is what deleteAllFendalor
        // matches. A null or empty tag leaves the event unmarked.
        if (tag != null && !tag.isEmpty()) {
            v.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, getContext().getPackageName());
            v.put(CalendarContract.Events.CUSTOM_APP_URI, TAG_PREFIX + tag);
        }

        // A recurring event is stored with a DURATION instead of DTEND.
        if (rrule != null && !rrule.isEmpty()) {
            v.put(CalendarContract.Events.RRULE, rrule);
            if (duration == null || duration.isEmpty()) {
                if (allDay) {
                    duration = "P1D";
                } else {
                    // The duration is derived from end minus start, e.g. 09:00 to 09:30 gives 30
                    // minutes and "PT30M". An end at or before start is clamped to "PT1M".
                    long mins = Math.max(1, (end - start) / 60_000);
                    duration = "PT" + mins + "M";
                }
            }
            v.put(CalendarContract.Events.DURATION, duration);
            // DTEND is explicitly nulled so that an update turning a single event into a recurring
            // one leaves no stale end time.
            v.putNull(CalendarContract.Events.DTEND);
        } else {
            v.put(CalendarContract.Events.DTEND, end);
            // RRULE and DURATION are cleared for the same reason when a recurring event becomes a
            // single one.
            v.putNull(CalendarContract.Events.RRULE);
            v.putNull(CalendarContract.Events.DURATION);
        }

        Long eventId = num(call, "id");
        JSObject out = new JSObject();
        try {
            // A positive id is tried as an update first. If no row matches, either because it does
            // not exist or because it belongs to another app, control falls through to an insert.
            if (eventId != null && eventId > 0) {
                // Con tag, el evento solo se actualiza si lo creó esta app.
                int updated;
                if (tag != null && !tag.isEmpty()) {
                    // The selection restricts the update to rows whose CUSTOM_APP_PACKAGE is this
                    // app.
                    updated = cr.update(
                        ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), v,
                        CalendarContract.Events.CUSTOM_APP_PACKAGE + "=?",
                        new String[]{ getContext().getPackageName() });
                    if (updated > 0) { out.put("id", eventId); call.resolve(out); return; }
                } else {
                    updated = cr.update(
                        ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                        v, null, null);
                    if (updated > 0) { out.put("id", eventId); call.resolve(out); return; }
                }
            }
            // The calendar is only set on insert; a missing calendarId becomes 0.
            v.put(CalendarContract.Events.CALENDAR_ID, num(call, "calendarId", 0));
            Uri inserted = cr.insert(CalendarContract.Events.CONTENT_URI, v);
            // When the provider returns no URI, id is resolved as null rather than rejected.
            out.put("id", inserted != null ? ContentUris.parseId(inserted) : null);
            call.resolve(out);
        } catch (Exception e) {
            // Provider exceptions from either the update or the insert surface as write_failed.
            call.reject("write_failed");
        }
    }

    @PluginMethod
    public void deleteEvent(PluginCall call) {
        if (!ok()) { call.reject("no_permission"); return; }
        Long id = num(call, "id");
        // A missing id resolves with no error. A provider failure rejects with delete_failed.
        if (id == null) { call.resolve(); return; }
        boolean mine = call.getBoolean("mine", false);
        try {
            // With mine set, the package filter makes an id owned by another app delete nothing,
            // and the call still resolves.
            if (mine) {
                getContext().getContentResolver().delete(
                    ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id),
                    CalendarContract.Events.CUSTOM_APP_PACKAGE + "=?",
                    new String[]{ getContext().getPackageName() });
            } else {
                getContext().getContentResolver().delete(
                    ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), null, null);
            }
        } catch (Exception e) { call.reject("delete_failed"); return; }
        call.resolve();
    }

    @PluginMethod
    public void deleteAllFendalor(PluginCall call) {
        if (!ok()) { call.reject("no_permission"); return; }
        // A missing calendarId becomes 0.
        long calId = num(call, "calendarId", 0);
        // Borra todo evento marcado como nuestro dentro de ese calendario.
        int deleted;
        try {
            // Matches rows in that calendar carrying this package and a CUSTOM_APP_URI that starts
            // with TAG_PREFIX. The count of removed rows is returned as deleted.
            deleted = getContext().getContentResolver().delete(
                CalendarContract.Events.CONTENT_URI,
                CalendarContract.Events.CALENDAR_ID + "=? AND " +
                CalendarContract.Events.CUSTOM_APP_PACKAGE + "=? AND " +
                CalendarContract.Events.CUSTOM_APP_URI + " LIKE ?",
                new String[]{ String.valueOf(calId), getContext().getPackageName(), TAG_PREFIX + "%" });
        } catch (Exception e) { call.reject("delete_failed"); return; }
        JSObject res = new JSObject();
        res.put("deleted", deleted);
        call.resolve(res);
    }
}
