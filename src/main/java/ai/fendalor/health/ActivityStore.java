/*
 * Keeps the activity history and the inactivity reminder state in one private SharedPreferences
 * file, and posts the notifications that go with them. addEvent appends each transition as a JSON
 * object to a capped "events" array and updates the "lastMove", "curType", "curEnter" and
 * "curEnterSteps" keys. scheduleInactivity reads "lastMove" and "lastStepsChange" and asks
 * nextReminder for the next allowed minute. It then stores that minute as "inactNext" and arms an
 * alarm that broadcasts to InactivityReceiver. Notification text comes from "s_"-prefixed keys,
 * with built-in defaults.
 */
package ai.fendalor.health;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Núcleo de Actividad.
 * Almacén SharedPreferences, historial de transiciones, reloj de actividad
 * continua y el canal de "Recordatorios para moverte" con "Posponer".
 */
final class ActivityStore {
  static final String PREFS = "fendalor_activity";
  static final String CH_DETECT = "fendalor_activity_detect";
  static final String CH_MOVE = "fendalor_activity_move";
  static final int NOTIF_DETECT = 7101;
  static final int NOTIF_MOVE = 7102;
  static final int RC_INACT = 7201;
  static final int RC_AUTOLOG = 7202;
  static final int RC_TRANSITIONS = 7203;
  static final int RC_SNOOZE = 7205;
  static final int RC_MUSIC = 7206;
  static final String ACTION_SNOOZE = "ai.fendalor.health.MOVE_SNOOZE";
  /**
   * The history keeps only the newest 600 entries, and each append drops the older ones.
   */
  private static final int MAX_EVENTS = 600;

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Anexa una transición al historial. type: still/walking/running/cycling/vehicle */
  static synchronized void addEvent(Context c, String type, boolean enter, long ts) {
    // Passing -1 means no "steps" field is written, and an entry stores -1 as curEnterSteps.
    addEvent(c, type, enter, ts, -1L);
  }

  /** steps = contador acumulado del dispositivo en el instante del evento (-1 si no disponible) */
  static synchronized void addEvent(Context c, String type, boolean enter, long ts, long steps) {
    SharedPreferences p = prefs(c);
    try {
      // The class-level lock makes this read-modify-write of the JSON string atomic within the
      // process. If the stored string fails to parse, the exception skips every edit below, so
      // nothing is written.
      JSONArray arr = new JSONArray(p.getString("events", "[]"));
      JSONObject o = new JSONObject();
      o.put("type", type);
      o.put("enter", enter);
      o.put("ts", ts);
      if (steps >= 0) o.put("steps", steps);
      arr.put(o);
      JSONArray out = new JSONArray();
      // With 600 stored plus the new one (601), the loop starts at index 1 and keeps the newest
      // 600.
      for (int i = Math.max(0, arr.length() - MAX_EVENTS); i < arr.length(); i++) out.put(arr.get(i));
      SharedPreferences.Editor e = p.edit().putString("events", out.toString());
      // El reloj de inactividad se pone a cero con cualquier transición, salvo
      // la entrada en "still", que no se considera movimiento.
      if (!"still".equals(type) || !enter) { e.putLong("lastMove", ts); }
      // curEnterSteps is written even when it is -1, so a later check can tell that no counter was
      // available.
      if (enter && !"still".equals(type)) { e.putString("curType", type).putLong("curEnter", ts).putLong("curEnterSteps", steps); }
      // An exit only clears the current trip when it matches the stored type; an exit for another
      // type leaves the trip in place.
      if (!enter && type.equals(p.getString("curType", ""))) { e.remove("curType").remove("curEnter"); }
      // Entering "still" ends any current trip.
      if (enter && "still".equals(type)) { e.remove("curType").remove("curEnter"); }
      e.apply();
    } catch (Exception ignored) {}
  }

  // ── localización ──
  static String str(Context c, String k, String def) {
    return prefs(c).getString("s_" + k, def);
  }

  // ── notificaciones ──
  static boolean canNotify(Context c) {
    // The POST_NOTIFICATIONS runtime permission exists only from API 33, so earlier versions
    // always pass.
    return Build.VERSION.SDK_INT < 33
      || ContextCompat.checkSelfPermission(c, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
  }

  static void ensureChannels(Context c) {
    // Channels exist from API 26. Creating an existing channel again only refreshes its name, so
    // this can run before every notification.
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager m = c.getSystemService(NotificationManager.class);
    m.createNotificationChannel(new NotificationChannel(CH_DETECT, str(c, "ch_detect", "Actividad detectada"), NotificationManager.IMPORTANCE_LOW));
    m.createNotificationChannel(new NotificationChannel(CH_MOVE, str(c, "ch_move", "Recordatorios para moverte"), NotificationManager.IMPORTANCE_DEFAULT));
  }

  static void notify(Context c, String channel, int id, String title, String text) {
    notify(c, channel, id, title, text, null);
  }

  static void notify(Context c, String channel, int id, String title, String text, String musicUri) {
    if (!canNotify(c)) return;
    ensureChannels(c);
    Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
    // The request code is the notification id, so each notification gets its own open intent.
    PendingIntent open = launch == null ? null : PendingIntent.getActivity(c, id, launch,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder b = new NotificationCompat.Builder(c, channel)
      .setSmallIcon(R.drawable.ic_stat_fendalor)
      .setContentTitle(title)
      .setContentText(text)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
      .setAutoCancel(true)
      .setPriority(CH_DETECT.equals(channel) ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_DEFAULT);
    // La notificación de actividad detectada abre la app en la sección de actividad.
    if (id == NOTIF_DETECT && launch != null) {
      launch.putExtra("zh_open", "activity");
      // FLAG_UPDATE_CURRENT replaces the extras of the PendingIntent made above with the same
      // request code, so the "zh_open" extra is carried.
      open = PendingIntent.getActivity(c, id, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    if (open != null) b.setContentIntent(open);
    // Para la actividad detectada se ofrece abrir la música asociada.
    if (id == NOTIF_DETECT && musicUri != null && !musicUri.isEmpty()) {
      Intent m = new Intent(Intent.ACTION_VIEW, Uri.parse(musicUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // The fixed RC_MUSIC code means only the most recent music URI stays attached.
      PendingIntent mp = PendingIntent.getActivity(c, RC_MUSIC, m, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      b.addAction(0, str(c, "music_open", "Abrir música"), mp);
    }
    if (id == NOTIF_MOVE) {
      PendingIntent snooze = PendingIntent.getBroadcast(c, RC_SNOOZE,
        new Intent(c, InactivityReceiver.class).setAction(ACTION_SNOOZE),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      b.addAction(0, str(c, "move_snooze", "Posponer"), snooze);
    }
    try { ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, b.build()); }
    catch (SecurityException ignored) {}
  }

  // ── ventana horaria ──
  static int hm(String s) {
    // Converts "HH:mm" to minutes since midnight, so "21:00" gives 1260. Malformed or empty input
    // gives 0.
    try { String[] t = s.split(":"); return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]); }
    catch (Exception e) { return 0; }
  }

  static boolean allowedAt(Context c, long ts) {
    SharedPreferences p = prefs(c);
    java.util.Calendar cal = java.util.Calendar.getInstance();
    cal.setTimeInMillis(ts);
    int m = cal.get(java.util.Calendar.HOUR_OF_DAY) * 60 + cal.get(java.util.Calendar.MINUTE);
    // The default window 08:00–21:00 is minutes 480 to 1260, with the end excluded.
    if (!inRange(m, hm(p.getString("wakeStart", "08:00")), hm(p.getString("wakeEnd", "21:00")))) return false;
    int wd = cal.get(java.util.Calendar.DAY_OF_WEEK);
    if (p.getBoolean("weekdaysOnly", false) && (wd == java.util.Calendar.SATURDAY || wd == java.util.Calendar.SUNDAY)) return false;
    if (ts < p.getLong("snoozeUntil", 0)) return false;
    String qs = p.getString("quietStart", ""), qe = p.getString("quietEnd", "");
    // Quiet hours apply only when both bounds are set.
    return qs.isEmpty() || qe.isEmpty() || !inRange(m, hm(qs), hm(qe));
  }

  /** Siguiente recordatorio: el intervalo de inactividad tras last, al menos un minuto después de now, en hora permitida. */
  static long nextReminder(Context c, long last, long now) {
    SharedPreferences p = prefs(c);
    // A return of -1 makes scheduleInactivity leave only the cancelled alarm.
    if (!p.getBoolean("inactEnabled", false)) return -1;
    // The interval is clamped to 15–240 minutes, so 5 becomes 15 and 300 becomes 240.
    int min = Math.max(15, Math.min(240, p.getInt("inactMinutes", 60)));
    long iv = min * 60000L;
    long at = Math.max(Math.max(last + iv, now + 60000L), p.getLong("snoozeUntil", 0));
    // Rounds up to a whole minute, so 90000 ms becomes 120000. Exact multiples stay unchanged.
    at = ((at + 59999) / 60000L) * 60000L;
    if (!allowedAt(c, at)) {
      // Fuera de hora permitida: avanza hasta la primera hora permitida.
      for (int i = 0; i < 7 * 1440 && !allowedAt(c, at); i++) at += 60000L;
      // Desde esa hora vuelve a contar el intervalo hasta avisar.
      at += iv;
      for (int i = 0; i < 7 * 1440 && !allowedAt(c, at); i++) at += 60000L;
    }
    return at;
  }

  /** Programa (o reprograma) el disparo de inactividad. */
  static void scheduleInactivity(Context c) {
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    PendingIntent pi = PendingIntent.getBroadcast(c, RC_INACT,
      new Intent(c, InactivityReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Cancelling first means that no earlier alarm stays armed when nextReminder returns -1.
    am.cancel(pi);
    long now = System.currentTimeMillis();
    // Takes the later of the last move and the last step change, capped at now so that future
    // stamps cannot push the reminder out.
    long last = Math.min(Math.max(prefs(c).getLong("lastMove", now), prefs(c).getLong("lastStepsChange", 0)), now);
    long at = nextReminder(c, last, now);
    if (at > 0) {
      // Guarda el instante planificado.
      prefs(c).edit().putLong("inactNext", at).apply();
      // The reminder fires on wall-clock time and may run in Doze.
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    }
  }

  /**
   * Ranges are half-open. When s > e the range wraps midnight: with 1320–420, 23:00 is inside and
   * 12:00 is outside. When s == e, no minute is ever inside.
   */
  static boolean inRange(int m, int s, int e) { return s <= e ? (m >= s && m < e) : (m >= s || m < e); }
}
