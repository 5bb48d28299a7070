/*
 * Connects JavaScript to Android activity tracking: step-counter readings, Play Services
 * activity-transition recognition, sleep and inactivity settings, and GPS route recording. Most
 * methods read or write the SharedPreferences from ActivityStore.prefs, and other components work
 * from those same keys: StepSampler, SleepSampleReceiver, ActivityStore's inactivity scheduling
 * and RouteService. Step reads use the lazily fetched SensorManager in `sm`. The live stream keeps
 * its listener in `watch` and its throttle clock in `lastEmit`. Recognition registers a broadcast
 * PendingIntent for ActivityTransitionsReceiver and records the outcome under "recognition". Route
 * methods send action intents to RouteService and read its line-per-point file.
 */
package ai.fendalor.health;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONObject;

/**
 * The alias "activity" maps to ACTIVITY_RECOGNITION and is the name passed to getPermissionState
 * and requestPermissionForAlias below.
 */
@CapacitorPlugin(
    name = "FendalorActivity",
    permissions = {
        @Permission(alias = "activity", strings = { Manifest.permission.ACTIVITY_RECOGNITION }),
    }
)
public class ActivityPlugin extends Plugin {

    // Fetched on first use by sensors(); callers check sensors() != null before looking up
    // sensors.
    private SensorManager sm;
    // The one live-stream listener; null means no stream is running, which keeps repeated
    // startStepWatch calls from registering a second listener.
    private SensorEventListener watch;
    // Millisecond time of the last "steps" event. It is not reset on stop, so a stream restarted
    // within 5 s of the last emit stays silent until those 5 s pass.
    private long lastEmit = 0;

    // If getSystemService returns null, sm stays null and the lookup is retried on the next call.
    private SensorManager sensors() {
        if (sm == null) sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        return sm;
    }

    // ACTIVITY_RECOGNITION became a runtime permission in API 29, so on older devices the
    // permission counts as granted.
    static boolean permOk(Context c) {
        return Build.VERSION.SDK_INT < 29
            || ContextCompat.checkSelfPermission(c, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
    }

    // Any Throwable from the availability check, not only a non-SUCCESS code, counts as Play
    // Services missing.
    private static boolean gms(Context c) {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(c) == ConnectionResult.SUCCESS;
        } catch (Throwable t) { return false; }
    }

    // Builds a read-only snapshot of capabilities and stored settings; the only side effect is the
    // lazy sensor-manager lookup.
    @PluginMethod
    public void status(PluginCall call) {
        JSObject r = new JSObject();
        r.put("stepCounter", sensors() != null && sensors().getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null);
        r.put("stepDetector", sensors() != null && sensors().getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) != null);
        r.put("gms", gms(getContext()));
        // "denied" is reported only when Capacitor reports DENIED; every other non-granted state
        // maps to "prompt".
        String ps = permOk(getContext()) ? "granted"
            : (getPermissionState("activity") == PermissionState.DENIED ? "denied" : "prompt");
        r.put("permission", ps);
        r.put("recognition", ActivityStore.prefs(getContext()).getBoolean("recognition", false));
        // true once the recognition flag has been stored at least once
        r.put("recognitionSet", ActivityStore.prefs(getContext()).contains("recognition"));
        // goalNotify defaults to true when never stored, unlike recognition, which defaults to
        // false.
        r.put("goalNotify", ActivityStore.prefs(getContext()).getBoolean("goalNotify", true));
        r.put("notifications", ActivityStore.canNotify(getContext()));
        r.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(r);
    }

    @PluginMethod
    public void requestActivityPermission(PluginCall call) {
        // When permission is already granted, or the API is below 29, this resolves at once and
        // shows no system dialog.
        if (permOk(getContext())) { JSObject r = new JSObject(); r.put("permission", "granted"); call.resolve(r); return; }
        requestPermissionForAlias("activity", call, "permCb");
    }

    @PermissionCallback
    private void permCb(PluginCall call) {
        // Re-checks the real permission rather than the callback state, so a dismissed dialog also
        // resolves as "denied".
        boolean ok = permOk(getContext());
        if (ok) StepSampler.schedule(getContext()); // permission just landed → start step sampling
        JSObject r = new JSObject(); r.put("permission", ok ? "granted" : "denied"); call.resolve(r);
    }

    /** One immediate step reading via a single step-counter sample (counts since last boot). */
    @PluginMethod
    public void readSteps(final PluginCall call) {
        // No sensor gives available=false; a sensor without permission gives available=true with a
        // null count.
        Sensor sc = sensors() == null ? null : sensors().getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (sc == null || !permOk(getContext())) {
            JSObject r = new JSObject(); r.put("available", sc != null); r.put("count", (Object) null); call.resolve(r); return;
        }
        // A one-element array lets the sensor listener and the timeout runnable share a flag they
        // can both set. Whichever runs first resolves the call, and the other returns, so the call
        // is resolved once.
        final boolean[] done = { false };
        SensorEventListener l = new SensorEventListener() {
            public void onSensorChanged(SensorEvent e) {
                if (done[0]) return; done[0] = true;
                sensors().unregisterListener(this);
                // The step counter reports a float total since boot, truncated to a long here.
                long n = (long) e.values[0];
                // Store the reading as a step sample as well
                StepSampler.record(getContext(), n, System.currentTimeMillis());
                JSObject r = new JSObject(); r.put("available", true); r.put("count", n); r.put("ts", System.currentTimeMillis());
                call.resolve(r);
            }
            public void onAccuracyChanged(Sensor s, int a) {}
        };
        sensors().registerListener(l, sc, SensorManager.SENSOR_DELAY_NORMAL);
        // If no event arrives within 4000 ms, the listener is removed and the call resolves
        // available=true with a null count, so a silent sensor is told apart from a missing one.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                if (done[0]) return; done[0] = true;
                sensors().unregisterListener(l);
                JSObject r = new JSObject(); r.put("available", true); r.put("count", (Object) null); call.resolve(r);
            }
        }, 4000);
    }

    /** Live cumulative-step stream for the timeline (app foregrounded). Throttled ~1/5s. */
    @PluginMethod
    public void startStepWatch(PluginCall call) {
        Sensor sc = sensors() == null ? null : sensors().getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // Both a missing sensor and missing permission reject with the same "unavailable" code.
        if (sc == null || !permOk(getContext())) { call.reject("unavailable"); return; }
        // Repeated start calls while streaming just resolve and keep the existing listener.
        if (watch == null) {
            watch = new SensorEventListener() {
                public void onSensorChanged(SensorEvent e) {
                    long now = System.currentTimeMillis();
                    // Events within 5000 ms of the last emit are dropped. For example, with
                    // lastEmit=10000, an event at 13000 is skipped and one at 15000 is emitted.
                    // The count is cumulative, so skipped steps show up in the next emitted value.
                    if (now - lastEmit < 5000) return;
                    lastEmit = now;
                    JSObject o = new JSObject(); o.put("count", (long) e.values[0]); o.put("ts", now);
                    notifyListeners("steps", o);
                }
                public void onAccuracyChanged(Sensor s, int a) {}
            };
            sensors().registerListener(watch, sc, SensorManager.SENSOR_DELAY_NORMAL);
        }
        call.resolve();
    }

    @PluginMethod
    public void stopStepWatch(PluginCall call) {
        // Safe to call when no stream is running; it only resolves.
        if (watch != null) { sensors().unregisterListener(watch); watch = null; }
        call.resolve();
    }

    @Override
    protected void handleOnPause() {
        // Backgrounding the app ends the stream, and nothing here restarts it on resume, so JS
        // must call startStepWatch again.
        if (watch != null) { sensors().unregisterListener(watch); watch = null; }
        super.handleOnPause();
    }

    /** PendingIntent that receives the activity transition updates. */
    static PendingIntent transitionsIntent(Context c) {
        // FLAG_UPDATE_CURRENT replaces extras on an existing matching PendingIntent. From API 31 a
        // mutability flag must be given explicitly.
        int f = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 31) f |= PendingIntent.FLAG_MUTABLE; // GMS writes transition extras
        // The request code and the intent target must match between the register and remove
        // calls. Otherwise removeActivityTransitionUpdates will not match the registered
        // PendingIntent.
        return PendingIntent.getBroadcast(c, ActivityStore.RC_TRANSITIONS,
            new Intent(c, ActivityTransitionsReceiver.class).setPackage(c.getPackageName()), f);
    }

    /** Registers all 10 ENTER+EXIT transitions. Returns false without permission/GMS or if the API refuses. */
    static boolean registerTransitions(Context c) {
        if (!permOk(c) || !gms(c)) return false;
        // Nested loops add an ENTER and an EXIT transition for each of the five activity types.
        java.util.List<ActivityTransition> list = new java.util.ArrayList<>();
        int[] acts = { DetectedActivity.WALKING, DetectedActivity.RUNNING, DetectedActivity.ON_BICYCLE,
            DetectedActivity.IN_VEHICLE, DetectedActivity.STILL };
        for (int a : acts) for (int t : new int[] { ActivityTransition.ACTIVITY_TRANSITION_ENTER,
                ActivityTransition.ACTIVITY_TRANSITION_EXIT }) {
            list.add(new ActivityTransition.Builder().setActivityType(a).setActivityTransition(t).build());
        }
        try {
            // The request returns a Task, so true means the request was submitted; only a
            // synchronous SecurityException yields false here.
            ActivityRecognition.getClient(c).requestActivityTransitionUpdates(
                new ActivityTransitionRequest(list), transitionsIntent(c));
            return true;
        } catch (SecurityException se) { return false; }
    }

    /** Request transition updates and remember whether recognition is active. */
    @PluginMethod
    public void startRecognition(PluginCall call) {
        boolean ok = registerTransitions(getContext());
        // Stores the actual outcome, so "recognition" is true only when registration was
        // submitted; after this first write, status reports recognitionSet as true.
        ActivityStore.prefs(getContext()).edit().putBoolean("recognition", ok).apply();
        JSObject r = new JSObject(); r.put("active", ok); r.put("gms", gms(getContext())); call.resolve(r);
    }

    @PluginMethod
    public void stopRecognition(PluginCall call) {
        try {
            // Removal is attempted only when permission and Play Services are present, and errors
            // are swallowed. The stored flag is cleared in every case.
            if (permOk(getContext()) && gms(getContext()))
                ActivityRecognition.getClient(getContext()).removeActivityTransitionUpdates(transitionsIntent(getContext()));
        } catch (Exception ignored) {}
        ActivityStore.prefs(getContext()).edit().putBoolean("recognition", false).apply();
        call.resolve();
    }

    @PluginMethod
    public void getEvents(PluginCall call) {
        // Filtering is strictly greater-than, so passing the newest timestamp already seen returns
        // only newer events.
        long since = call.getData().optLong("since", 0L); // JS timestamps arrive as Long, which getDouble ignores
        SharedPreferences p = ActivityStore.prefs(getContext());
        org.json.JSONArray raw;
        JSArray out = new JSArray();
        try {
            // Events are kept as one JSON array string. If it fails to parse, or an entry lacks
            // "ts", the loop ends and only the matches collected so far are returned, while the
            // remaining fields are still filled.
            raw = new org.json.JSONArray(p.getString("events", "[]"));
            for (int i = 0; i < raw.length(); i++) {
                JSONObject o = raw.getJSONObject(i);
                if (o.getLong("ts") > since) out.put(o);
            }
        } catch (Exception e) { /* empty */ }
        JSObject r = new JSObject();
        r.put("events", out);
        r.put("lastMove", p.getLong("lastMove", 0L));
        // curType is null and curEnter is 0 when no current activity has been stored.
        r.put("curType", p.getString("curType", null));
        r.put("curEnter", p.getLong("curEnter", 0L));
        call.resolve(r);
    }

    @PluginMethod
    public void getStepSamples(PluginCall call) {
        long since = call.getData().optLong("since", 0L);
        SharedPreferences p = ActivityStore.prefs(getContext());
        JSObject r = new JSObject();
        // dayKey falls back to "" and daySteps to 0 when nothing has been stored yet.
        r.put("samples", StepSampler.samplesSince(getContext(), since));
        r.put("dayKey", p.getString("dayKey", ""));
        r.put("daySteps", p.getLong("daySteps", 0L));
        call.resolve(r);
    }

    @PluginMethod
    public void sampleNow(final PluginCall call) {
        StepSampler.sample(getContext(), new StepSampler.Done() {
            @Override public void run(long steps) {
                JSObject r = new JSObject();
                // A negative value from StepSampler means no reading and is returned as a null
                // count.
                r.put("count", steps < 0 ? null : steps);
                r.put("ts", System.currentTimeMillis());
                call.resolve(r);
            }
        });
    }

    @PluginMethod
    public void setStepConfig(PluginCall call) {
        SharedPreferences.Editor e = ActivityStore.prefs(getContext()).edit();
        // Only options present in the call are written, so omitted ones keep their stored values.
        // Integer inputs are stored with putLong, so readers must use getLong.
        Integer goal = call.getInt("goal");
        if (goal != null) e.putLong("goalSteps", goal);
        Boolean gn = call.getBoolean("goalNotify");
        if (gn != null) e.putBoolean("goalNotify", gn);
        Integer minSteps = call.getInt("minSteps");
        if (minSteps != null) e.putLong("minSteps", minSteps);
        Boolean so = call.getBoolean("stepsOn");
        if (so != null) e.putBoolean("stepsOn", so);
        e.commit();                       // synchronous, so the values are stored before re-scheduling
        StepSampler.schedule(getContext());   // re-arm step sampling with the new config
        call.resolve();
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is set because the intent is started from the plugin context
            // rather than an activity. A launch failure is ignored and the call still resolves.
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getContext().getPackageName(), null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception ignored) {}
        call.resolve();
    }

    /** Returns the pending open target once and clears it. */
    @PluginMethod
    public void consumeOpenTarget(PluginCall call) {
        SharedPreferences p = ActivityStore.prefs(getContext());
        // Read-then-remove makes the target one-shot: a second call returns null until a new
        // target is stored.
        String target = p.getString("openTarget", null);
        p.edit().remove("openTarget").apply();
        JSObject r = new JSObject(); r.put("target", target); call.resolve(r);
    }

    @PluginMethod
    public void clearEvents(PluginCall call) {
        // Removes only the transition event list; lastMove and the current-activity keys stay.
        ActivityStore.prefs(getContext()).edit().remove("events").apply();
        call.resolve();
    }

    /** Inactivity estimate config + last-movement stamp → (re)schedule the sedentary alarm. */
    @PluginMethod
    public void setInactivity(PluginCall call) {
        // Unlike setStepConfig, every option is written, and a missing one takes its default.
        // Omitting minutes, for example, stores 60 and overwrites an earlier value.
        SharedPreferences.Editor e = ActivityStore.prefs(getContext()).edit()
            .putBoolean("inactEnabled", call.getBoolean("enabled", false))
            .putInt("inactMinutes", call.getInt("minutes", 60))
            .putString("wakeStart", call.getString("wakeStart", "08:00"))
            .putString("wakeEnd", call.getString("wakeEnd", "21:00"))
            .putString("quietStart", call.getString("quietStart", ""))
            .putString("quietEnd", call.getString("quietEnd", ""))
            .putBoolean("autoNotify", call.getBoolean("autoNotify", true))
            .putBoolean("weekdaysOnly", call.getBoolean("weekdaysOnly", false))
            .putInt("snoozeMin", call.getInt("snoozeMin", 30));
        // A stored lastMove of 2000 and a JS value of 1000 keep 2000. A value of 0 or less leaves
        // the stored stamp untouched.
        long lm = call.getData().optLong("lastMove", 0L); // JS-known last movement; the newer of it and the stored one wins
        if (lm > 0) e.putLong("lastMove",
            Math.max(lm, ActivityStore.prefs(getContext()).getLong("lastMove", 0L)));
        // apply updates the in-memory preferences at once, so scheduleInactivity reads the new
        // values even though the disk write is asynchronous.
        e.apply();
        ActivityStore.scheduleInactivity(getContext());
        JSObject r = new JSObject();
        // Returns whatever "inactNext" holds after scheduling, or 0 when it is absent.
        r.put("next", ActivityStore.prefs(getContext()).getLong("inactNext", 0L));
        call.resolve(r);
    }

    /** Toggle sleep estimation; turning it off drops the stored samples. */
    @PluginMethod
    public void setSleepEstimate(PluginCall call) {
        boolean on = call.getBoolean("enabled", false);
        ActivityStore.prefs(getContext()).edit().putBoolean("sleepEnabled", on).apply();
        // Samples are removed in a separate edit only when disabling. Rescheduling runs for both
        // states.
        if (!on) ActivityStore.prefs(getContext()).edit().remove("sleepSamples").apply();
        SleepSampleReceiver.schedule(getContext()); // reschedule sleep sampling for the new setting
        call.resolve();
    }

    /** Stored sleep samples for the timeline. */
    @PluginMethod
    public void getSleepSamples(PluginCall call) {
        JSObject r = new JSObject();
        try {
            // A missing or unparsable sample string yields an empty array rather than a rejection.
            r.put("samples", new JSArray(
                ActivityStore.prefs(getContext()).getString("sleepSamples", "[]")));
        } catch (Exception e) { r.put("samples", new JSArray()); }
        call.resolve(r);
    }

    /** Start GPS route recording (foreground service). */
    @PluginMethod
    public void startRoute(PluginCall call) {
        Context c = getContext();
        if (!RouteService.permOk(c)) { call.reject("no_location_permission"); return; }
        // Boolean.TRUE.equals treats a null option as false.
        boolean resume = Boolean.TRUE.equals(call.getBoolean("resume", false));
        // The file is deleted only for a fresh start. If recording is already running, or resume
        // is requested, the existing points stay and the start intent is sent again.
        if (!RouteService.recording && !resume) RouteService.file(c).delete(); // fresh route; resume keeps the file
        ContextCompat.startForegroundService(c,
            new Intent(c, RouteService.class).setAction("ai.fendalor.health.ROUTE_START"));
        // The reply reports recording=true as soon as the intent is sent, without waiting for the
        // service.
        JSObject r = new JSObject(); r.put("recording", true); r.put("resumed", resume); call.resolve(r);
    }

    // Returns an empty array when the file is missing. An I/O error mid-read keeps the points
    // parsed so far.
    private JSArray readRoute() {
        JSArray out = new JSArray();
        File f = RouteService.file(getContext());
        if (f.exists()) try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            String ln;
            while ((ln = br.readLine()) != null) {
                // Each line is lat,lon,ts,acc with optional alt. Lines with fewer than 4 fields, or
                // with a field that is no number (a line cut short mid-write), are skipped.
                String[] p = ln.split(",");
                if (p.length < 4) continue;
                try {
                    JSObject pt = new JSObject(); pt.put("lat", Double.parseDouble(p[0])); pt.put("lon", Double.parseDouble(p[1]));
                    pt.put("ts", Long.parseLong(p[2])); pt.put("acc", Double.parseDouble(p[3]));
                    // A fifth field, when present, is read as altitude.
                    if (p.length > 4) pt.put("alt", Double.parseDouble(p[4]));
                    out.put(pt);
                } catch (NumberFormatException ignored) {}
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Recording state plus the points recorded on disk so far. */
    @PluginMethod
    public void getRoute(PluginCall call) {
        JSObject r = new JSObject();
        // Recording and paused come straight from RouteService's static fields, read in this
        // process.
        r.put("recording", RouteService.recording); r.put("paused", RouteService.paused);
        r.put("wanted", RouteService.wanted(getContext()));
        r.put("hasFile", RouteService.file(getContext()).exists());
        r.put("points", readRoute());
        call.resolve(r);
    }

    /** Pause recording. */
    @PluginMethod
    public void pauseRoute(PluginCall call) {
        Context c = getContext();
        // The reply claims paused=true without waiting for the service to handle the intent.
        c.startService(new Intent(c, RouteService.class).setAction("ai.fendalor.health.ROUTE_PAUSE"));
        JSObject r = new JSObject(); r.put("paused", true); call.resolve(r);
    }

    /** Resume a paused recording. */
    @PluginMethod
    public void resumeRoute(PluginCall call) {
        Context c = getContext();
        if (!RouteService.permOk(c)) { call.reject("no_location_permission"); return; }
        ContextCompat.startForegroundService(c,
            new Intent(c, RouteService.class).setAction("ai.fendalor.health.ROUTE_RESUME"));
        JSObject r = new JSObject(); r.put("paused", false); r.put("recording", true); call.resolve(r);
    }

    /** Stop recording, return the points and delete the route file. */
    @PluginMethod
    public void stopRoute(PluginCall call) {
        Context c = getContext();
        // The stop intent is handled asynchronously, so the points returned are whatever is on
        // disk now. They must be read before the delete below.
        c.startService(new Intent(c, RouteService.class).setAction("ai.fendalor.health.ROUTE_STOP"));
        JSObject r = new JSObject(); r.put("recording", false);
        r.put("points", readRoute());
        RouteService.file(c).delete();
        RouteService.setWanted(c, false); // recording is no longer wanted
        call.resolve(r);
    }

    /** Stores the music-app URI per movement mode (empty removes it) and the auto-launch toggle. */
    @PluginMethod
    public void setMusic(PluginCall call) {
        SharedPreferences.Editor e = ActivityStore.prefs(getContext()).edit()
            .putBoolean("musicOn", call.getBoolean("enabled", false));
        // Only these three modes are stored, each under "music_" plus the mode name. A missing or
        // empty URI removes that key.
        for (String mode : new String[] { "walking", "running", "cycling" }) {
            String uri = call.getString(mode, "");
            if (uri == null || uri.isEmpty()) e.remove("music_" + mode); else e.putString("music_" + mode, uri);
        }
        e.apply();
        call.resolve();
    }

    /** Opens a URI in an app, falling back to a second URI; reports which one opened. */
    @PluginMethod
    public void openUri(PluginCall call) {
        String uri = call.getString("uri", "");
        String fallback = call.getString("fallback", "");
        JSObject r = new JSObject();
        try {
            // Any exception from the first launch falls through to the fallback URI. If that
            // launch also throws, "none" is reported, and the call always resolves.
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            r.put("opened", "app");
        } catch (Exception appFail) {
            try {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                r.put("opened", "web");
            } catch (Exception webFail) { r.put("opened", "none"); }
        }
        call.resolve(r);
    }

    /** Stores localized strings from JS under "s_"-prefixed keys. */
    @PluginMethod
    public void setStrings(PluginCall call) {
        // Values are written through optString, so non-string values are stored in string form.
        // Keys absent from this call are not removed, so earlier "s_" entries remain.
        JSObject strings = call.getObject("strings", new JSObject());
        SharedPreferences.Editor e = ActivityStore.prefs(getContext()).edit();
        java.util.Iterator<String> keys = strings.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            e.putString("s_" + k, strings.optString(k, ""));
        }
        e.apply();
        call.resolve();
    }
}
