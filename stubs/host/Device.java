/*
 * The host's part of the start and of the tests: Android launching MainActivity, the web page
 * posting plugin calls to the bridge and reading what comes back, the user answering permission
 * requests, the step counter, the GPS and the clock. Services the app starts run as Android runs
 * them.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import ai.fendalor.health.MainActivity;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;

public final class Device {
  static final String FROM_NATIVE = "window.Capacitor.fromNative(";
  public final Application app = RuntimeEnvironment.getApplication();
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  public final Bridge bridge;
  private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private ShadowActivity.PermissionsRequest answered;
  private int calls, starts;

  /** Launches MainActivity with the intent, as Android does from the launcher or a notification. */
  public Device(Intent launch) {
    Stubs.install();
    synchronized (RecordingShadowWebView.SCRIPTS) { RecordingShadowWebView.SCRIPTS.clear(); }
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    activity = controller.get();
    bridge = activity.getBridge();
    sync();
  }

  /** Posts a plugin call as the page does; returns its callbackId. */
  public String send(String pluginId, String method, JSONObject options) throws Exception {
    String id = "c" + (++calls);
    post(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", pluginId)
        .put("methodName", method).put("options", options == null ? new JSONObject() : options).toString());
    return id;
  }

  /** Hands one page message to the bridge's androidBridge interface. */
  public void post(String json) {
    ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(json);
    sync();
  }

  /** The bridge's reply to the call ({"success":…,"data"|"error":…}), waiting up to 5 s; null
   *  when none came. Open permission requests are answered on the way. */
  public JSONObject reply(String id) throws Exception {
    for (int i = 0; i < 500; i++) {
      answerPermissions();
      for (JSONObject m : messages()) if (id.equals(m.optString("callbackId"))) return m;
      Thread.sleep(10);
      sync();
    }
    return null;
  }

  public JSONObject call(String pluginId, String method, JSONObject options) throws Exception {
    return reply(send(pluginId, method, options));
  }

  /** Every message the bridge has sent to the page, oldest first. */
  public List<JSONObject> messages() throws Exception {
    List<JSONObject> out = new ArrayList<>();
    synchronized (RecordingShadowWebView.SCRIPTS) {
      for (String s : RecordingShadowWebView.SCRIPTS) {
        if (s.startsWith(FROM_NATIVE)) out.add(new JSONObject(s.substring(FROM_NATIVE.length(), s.length() - 1)));
      }
    }
    return out;
  }

  /** Lets the plugin thread, the main looper and started services run what is queued. */
  public void sync() {
    for (int i = 0; i < 3; i++) {
      CountDownLatch done = new CountDownLatch(1);
      bridge.execute(done::countDown);
      try { done.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new RuntimeException(e); }
      shadowOf(Looper.getMainLooper()).idle();
      runServices();
    }
  }

  private void runServices() {
    Intent i;
    while ((i = shadowOf(app).getNextStartedService()) != null) {
      String cls = i.getComponent().getClassName();
      ServiceController<? extends Service> sc = services.get(cls);
      try {
        if (sc == null) services.put(cls, sc = Robolectric.buildService(
            Class.forName(cls, true, Device.class.getClassLoader()).asSubclass(Service.class), i).create());
      } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
      sc.withIntent(i).startCommand(0, ++starts);
      if (shadowOf(sc.get()).isStoppedBySelf()) { sc.destroy(); services.remove(cls); }
    }
  }

  /** The user allows these permissions. */
  public void grant(String... permissions) {
    shadowOf(app).grantPermissions(permissions);
  }

  /** Answers the open permission request as the user would: what is granted is allowed, the rest
   *  denied. */
  public void answerPermissions() {
    ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
    if (r == null || r == answered) return;
    answered = r;
    int[] results = new int[r.requestedPermissions.length];
    for (int k = 0; k < results.length; k++) results[k] = app.checkSelfPermission(r.requestedPermissions[k]);
    activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    sync();
  }

  /** The device has a step counter. */
  public Sensor stepCounter() {
    SensorManager sm = app.getSystemService(SensorManager.class);
    Sensor s = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    if (s == null) shadowOf(sm).addSensor(s = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
    return s;
  }

  /** The step counter reports this total since boot. */
  public void steps(long total) {
    ShadowStepCounter.total = (float) total;
    SensorManager sm = app.getSystemService(SensorManager.class);
    shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepCounter())
        .setValues(new float[] { total }).setTimestamp(ShadowSystem.nanoTime()).build());
    sync();
  }

  /** A GPS fix; alt may be null. */
  public void location(double lat, double lon, float acc, Double alt) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setAccuracy(acc);
    if (alt != null) l.setAltitude(alt);
    l.setTime(ShadowSystem.currentTimeMillis());
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
    sync();
  }

  /** The clock moves on; timeouts run and alarms falling due fire. */
  public void waitMinutes(double minutes) {
    for (long left = (long) (minutes * 60_000); left > 0; left -= 60_000) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(left, 60_000)));
      ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
      for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
        boolean rtc = a.type == AlarmManager.RTC_WAKEUP || a.type == AlarmManager.RTC;
        if (a.triggerAtTime <= (rtc ? ShadowSystem.currentTimeMillis() : SystemClock.elapsedRealtime())) alarms.fireAlarm(a);
      }
      sync();
    }
  }
}
