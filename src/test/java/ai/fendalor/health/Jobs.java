package ai.fendalor.health;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import host.Device;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlarmManager;

/** Test helpers: replies, the device clock and the alarms set for a receiver. */
final class Jobs {

  static Intent launch() { return new Intent(Intent.ACTION_MAIN); }

  static JSONObject data(JSONObject reply) throws Exception { return reply.getJSONObject("data"); }

  static String error(JSONObject reply) throws Exception { return reply.getJSONObject("error").getString("message"); }

  static JSONObject json(Object... kv) throws Exception {
    JSONObject o = new JSONObject();
    for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
    return o;
  }

  /** Local time days ahead of the machine's date at h:mm (ahead, since the clock only moves on). */
  static long day(int days, int h, int m) {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DATE, days);
    c.set(Calendar.HOUR_OF_DAY, h); c.set(Calendar.MINUTE, m); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }

  static long set(int days, int h, int m) {
    long t = day(days, h, m);
    assertTrue(SystemClock.setCurrentTimeMillis(t));
    return t;
  }

  /** The notifications the app shows now. */
  static List<Notification> notifications(Device d) {
    return shadowOf(d.app.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  /** The pending alarms whose intents go to the receiver class, soonest first. */
  static List<ShadowAlarmManager.ScheduledAlarm> alarms(Context c, Class<?> receiver) {
    List<ShadowAlarmManager.ScheduledAlarm> out = new ArrayList<>();
    for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(c.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) out.add(a);
    }
    out.sort(null);
    return out;
  }

  /** The soonest of those alarms, or null. */
  static ShadowAlarmManager.ScheduledAlarm alarm(Context c, Class<?> receiver) {
    List<ShadowAlarmManager.ScheduledAlarm> all = alarms(c, receiver);
    return all.isEmpty() ? null : all.get(0);
  }

  private Jobs() {}
}
