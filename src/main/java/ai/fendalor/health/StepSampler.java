package ai.fendalor.health;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSArray;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Muestreo de pasos: lecturas del contador (Sensor.TYPE_STEP_COUNTER), historial de muestras y
 * pasos del día (dayKey / daySteps), que pasan a GoalNotifier. Alarma periódica a
 * StepSampleReceiver mientras stepsOn y el permiso lo permiten.
 */
final class StepSampler {
  static final int RC_SAMPLE = 7301;
  static final long INTERVAL = 15 * 60000L;
  /** The history keeps the newest samples, a week at one every 15 minutes. */
  private static final int MAX_SAMPLES = 672;

  interface Done { void run(long steps); }

  /** One counter reading, recorded as a sample; done gets the count, or -1 without a sensor,
   *  permission or a reading within 4 s. done runs exactly once, on the main looper. */
  static void sample(final Context c, final Done done) {
    final SensorManager sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
    final Sensor sc = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    if (sc == null || !ActivityPlugin.permOk(c)) { done.run(-1); return; }
    final boolean[] fin = { false };
    final SensorEventListener l = new SensorEventListener() {
      public void onSensorChanged(SensorEvent e) {
        if (fin[0]) return; fin[0] = true;
        sm.unregisterListener(this);
        long n = (long) e.values[0];
        record(c, n, System.currentTimeMillis());
        done.run(n);
      }
      public void onAccuracyChanged(Sensor s, int a) {}
    };
    sm.registerListener(l, sc, SensorManager.SENSOR_DELAY_NORMAL);
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override public void run() {
        if (fin[0]) return; fin[0] = true;
        sm.unregisterListener(l);
        done.run(-1);
      }
    }, 4000);
  }

  /** Stores the sample and adds the counter's rise since the previous one to the day's steps. */
  static synchronized void record(Context c, long count, long ts) {
    SharedPreferences p = ActivityStore.prefs(c);
    String day = day(ts);
    long prev = p.getLong("lastSampleCount", -1);
    // A new day starts from zero; a counter below the previous one (reboot) counts from zero.
    long steps = day.equals(p.getString("dayKey", "")) ? p.getLong("daySteps", 0L) : 0L;
    if (prev >= 0) steps += count >= prev ? count - prev : count;
    try {
      String samples = append(p.getString("stepSamples", "[]"), new JSONObject().put("ts", ts).put("count", count), MAX_SAMPLES);
      p.edit().putString("stepSamples", samples).putLong("lastSampleCount", count)
        .putString("dayKey", day).putLong("daySteps", steps).commit();
    } catch (Exception ignored) { return; }
    GoalNotifier.check(c, day, steps, ts);
  }

  /** The JSON list with o appended, keeping the newest max entries. */
  static String append(String json, JSONObject o, int max) throws org.json.JSONException {
    JSONArray arr = new JSONArray(json).put(o);
    JSONArray out = new JSONArray();
    for (int i = Math.max(0, arr.length() - max); i < arr.length(); i++) out.put(arr.get(i));
    return out.toString();
  }

  /** Samples with ts > since, oldest first. */
  static JSArray samplesSince(Context c, long since) {
    JSArray out = new JSArray();
    try {
      JSONArray arr = new JSONArray(ActivityStore.prefs(c).getString("stepSamples", "[]"));
      for (int i = 0; i < arr.length(); i++) if (arr.getJSONObject(i).getLong("ts") > since) out.put(arr.get(i));
    } catch (Exception ignored) {}
    return out;
  }

  /** Local day key, e.g. "2026-12-16". */
  static String day(long ms) {
    return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date(ms));
  }

  /** Arms the periodic sampling alarm while stepsOn (on when never set) and the permission
   *  allow it; cancels it otherwise. */
  static void schedule(Context c) {
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    PendingIntent pi = PendingIntent.getBroadcast(c, RC_SAMPLE, new Intent(c, StepSampleReceiver.class),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    am.cancel(pi);
    if (ActivityStore.prefs(c).getBoolean("stepsOn", true) && ActivityPlugin.permOk(c))
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + INTERVAL, pi);
  }

  private StepSampler() {}
}
