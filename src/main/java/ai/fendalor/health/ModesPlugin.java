/*
 * Bridges web calls to Android quiet-mode controls: it reports permission and mode state, switches
 * Do Not Disturb to a priority policy and the ringer to vibrate, and later puts back what was
 * there before. The pre-mode filter, policy and ringer, the active mode and the saved window
 * config all live in ModesStore, so restore only has something to undo after apply has captured a
 * snapshot. Scheduled windows are stored as JSON, turned into the next start and end times by
 * nextAt, and armed as broadcast alarms to ModesAlarmReceiver under six fixed request codes.
 * Several calls open system settings screens, trying fallbacks in order.
 */
package ai.fendalor.health;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Modos: DND (prioridad + filtro de interrupciones), modo vibración,
 * estado/ajustes y scheduler por alarmas exactas.
 *
 * Las "overlays" (escala de grises/oscuro) se abren en Ajustes.
 */
@CapacitorPlugin(name = "FendalorModes")
public class ModesPlugin extends Plugin {

    /**
     * ID of the notification channel that apply and protectMedsChannel keep able to bypass DND.
     */
    static final String CH_REMINDERS = "reminders";

    /**
     * Fixed request codes, one start and one end per mode; the code identifies each mode's alarm,
     * so rescheduling replaces it and cancelAll can remove it.
     */
    static final int RC_SLEEP_START = 91101, RC_SLEEP_END = 91102;
    static final int RC_FOCUS_START = 91103, RC_FOCUS_END = 91104;
    static final int RC_RELAX_START = 91105, RC_RELAX_END = 91106;

    // ─────────────────────────── Estado / permisos ───────────────────────────

    @PluginMethod
    public void getStatus(PluginCall call) {
        Context ctx = getContext();
        // nm may be null, so each field that needs it falls back to false or 0 instead of
        // throwing.
        NotificationManager nm = nm(ctx);
        JSObject r = new JSObject();
        r.put("sdk", Build.VERSION.SDK_INT);
        r.put("dndGranted", nm != null && nm.isNotificationPolicyAccessGranted());
        r.put("interruptionFilter", nm != null ? nm.getCurrentInterruptionFilter() : 0);
        r.put("exactGranted", canExact(ctx));
        r.put("batteryIgnored", isIgnoringBattery(ctx));
        r.put("active", ModesStore.isActive(ctx));
        r.put("activeType", ModesStore.activeType(ctx));
        // Reported as a fixed value, not read from the build.
        r.put("minSdk", 24);
        call.resolve(r);
    }

    @PluginMethod
    public void protectMedsChannel(PluginCall call) {
        protectReminders(getContext());   // garantiza canal "reminders" con bypassDnd=true
        call.resolve();
    }

    // ─────────────────────────── Aplicar / restaurar ───────────────────────────

    @PluginMethod
    public void applyMode(PluginCall call) {
        String type = call.getString("type", "sleep");
        // getBoolean can return null; Boolean.TRUE.equals turns null into false instead of
        // unboxing and throwing.
        boolean dnd = Boolean.TRUE.equals(call.getBoolean("dnd", true));
        boolean vibrate = Boolean.TRUE.equals(call.getBoolean("vibrate", false));
        // muteApp is always passed as true from here, and apply stores it with the active mode.
        apply(getContext(), type, dnd, vibrate, true);
        JSObject r = new JSObject();
        r.put("ok", true);
        // Read after apply so the caller can tell whether DND was really changed or skipped for
        // lack of policy access.
        r.put("dndGranted", nm(getContext()) != null && nm(getContext()).isNotificationPolicyAccessGranted());
        call.resolve(r);
    }

    @PluginMethod
    public void restoreMode(PluginCall call) {
        restore(getContext());
        call.resolve();
    }

    // ─────────────────────────── Scheduler ───────────────────────────

    @PluginMethod
    public void scheduleWindows(PluginCall call) {
        JSONObject data = call.getData();
        // The whole call payload is kept as the schedule JSON; with no data an empty object is
        // stored, which schedules nothing.
        ModesStore.saveSchedules(getContext(), data != null ? data.toString() : "{}");
        scheduleAll(getContext());
        call.resolve();
    }

    @PluginMethod
    public void cancelSchedules(PluginCall call) {
        cancelAll(getContext());
        call.resolve();
    }

    // ─────────────────────────── Ajustes del sistema ───────────────────────────

    @PluginMethod
    public void openDndSettings(PluginCall call) {
        startSett(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
        call.resolve();
    }

    /** Accesibilidad · Daltonismo / Corrección de color. */
    @PluginMethod
    public void openGrayscaleSettings(PluginCall call) {
        // startFirst tries these in order and stops at the first that launches, ending with the
        // general accessibility screen.
        startFirst(new Intent[] {
            settingsIntent("com.android.settings",
                "com.android.settings.accessibility.ToggleDaltonizerPreferenceFragment"),
            new Intent("com.android.settings.ACCESSIBILITY_COLOR_SPACE_SETTINGS"),
            wellbeing(),
            new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
        });
        call.resolve();
    }

    /** Luz nocturna / Pantalla. */
    @PluginMethod
    public void openDarkSettings(PluginCall call) {
        // The night display action is only tried on API 27 and up; older versions go straight to
        // display settings.
        Intent intent = Build.VERSION.SDK_INT >= 27
            ? new Intent("android.settings.NIGHT_DISPLAY_SETTINGS") : null;
        if (intent != null) {
            startFirst(new Intent[] { intent, new Intent(Settings.ACTION_DISPLAY_SETTINGS) });
        } else {
            startFirst(new Intent[] { new Intent(Settings.ACTION_DISPLAY_SETTINGS) });
        }
        call.resolve();
    }

    /** Excluir la app de la optimización de batería; si no se puede, abre la lista general. */
    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        Context ctx = getContext();
        Intent i = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
        i.setData(Uri.parse("package:" + ctx.getPackageName()));
        // If the per-app exemption request cannot be launched, falls back to the general battery
        // optimisation list.
        if (!startSett(i)) {
            startSett(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
        }
        call.resolve();
    }

    /** Activar alarmas exactas (Android 12+). Abre la pantalla de la app. */
    @PluginMethod
    public void openExactAlarmSettings(PluginCall call) {
        // The per-app exact-alarm screen exists from API 31; earlier versions have no such
        // permission, so main settings open instead.
        if (Build.VERSION.SDK_INT >= 31) {
            Intent i = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
            i.setData(Uri.parse("package:" + getContext().getPackageName()));
            startSett(i);
        } else {
            startSett(new Intent(Settings.ACTION_SETTINGS));
        }
        call.resolve();
    }

    // ─────────────────────────── Lógica estática ───────────────────────────

    static void apply(Context ctx, String type, boolean dnd, boolean vibrate, boolean muteApp) {
        // Done first so the reminders channel can still get through the priority policy set below.
        protectReminders(ctx);   // recordatorios de meds NUNCA silenciados
        NotificationManager nm = nm(ctx);
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        // The snapshot is taken only once: if a mode is already active, applying another keeps the
        // original, so restore returns to the state before the first mode rather than to a mode's
        // own filter and ringer. Without policy access nothing is saved, and restore later only
        // clears the active flag.
        if (!ModesStore.hasPrev(ctx) && nm != null && nm.isNotificationPolicyAccessGranted()) {
            NotificationManager.Policy pol = nm.getNotificationPolicy();
            ModesStore.savePrev(ctx, nm.getCurrentInterruptionFilter(),
                policyToString(pol), am != null ? am.getRingerMode() : -1);
        }

        if (dnd && nm != null && nm.isNotificationPolicyAccessGranted()) {
            try {
                // Solo ALARMAS + RECORDATORIOS cortan el DND; corta el resto.
                int cats = NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS
                    | NotificationManager.Policy.PRIORITY_CATEGORY_REMINDERS;
                // Sender arguments are zero, so no call or message senders are given priority;
                // only the two categories above get through.
                nm.setNotificationPolicy(new NotificationManager.Policy(cats, 0, 0));
                nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
            } catch (SecurityException ignored) {}
        }
        // The ringer change does not depend on dnd or policy access; a SecurityException leaves
        // the ringer as it was.
        if (vibrate && am != null) {
            try { am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE); } catch (SecurityException ignored) {}
        }
        // Recorded even when DND or vibrate could not be applied.
        ModesStore.setActive(ctx, type, dnd, vibrate, muteApp);
    }

    static void restore(Context ctx) {
        // Nothing was captured, so there is nothing to put back; only the active mode is cleared.
        if (!ModesStore.hasPrev(ctx)) { ModesStore.clearActive(ctx); return; }
        NotificationManager nm = nm(ctx);
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (nm != null && nm.isNotificationPolicyAccessGranted()) {
            try {
                NotificationManager.Policy pol = policyFromString(ModesStore.prevPolicy(ctx));
                // A missing or malformed saved policy yields null and is skipped, but the saved
                // filter is still set.
                if (pol != null) nm.setNotificationPolicy(pol);
                nm.setInterruptionFilter(ModesStore.prevFilter(ctx));
            } catch (SecurityException ignored) {}
        }
        int ringer = ModesStore.prevRinger(ctx);
        // -1 means no ringer was captured (no audio manager at save time), so the ringer is left
        // alone.
        if (am != null && ringer >= 0) {
            try { am.setRingerMode(ringer); } catch (SecurityException ignored) {}
        }
        // Clearing the snapshot lets the next apply capture fresh state.
        ModesStore.clearPrev(ctx);
        ModesStore.clearActive(ctx);
    }

    /** Canal de recordatorios con Bypass DND (idempotente). */
    static void protectReminders(Context ctx) {
        // Notification channels exist only from API 26; earlier versions have no channel to set.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = nm(ctx);
        if (nm == null) return;
        // Any failure is swallowed so apply and protectMedsChannel never stop here.
        try {
            NotificationChannel ch = nm.getNotificationChannel(CH_REMINDERS);
            // Reuses the existing channel when present; otherwise a new one is created with high
            // importance.
            if (ch == null) {
                ch = new NotificationChannel(CH_REMINDERS, "Recordatorios",
                    NotificationManager.IMPORTANCE_HIGH);
            }
            ch.setBypassDnd(true);          // evita que el DND silencie lo que crees dentro
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        } catch (Exception ignored) {}
    }

    // ─── scheduler estático ───

    static void scheduleAll(Context ctx) {
        // Cancelling first removes alarms of windows that were turned off; if the stored JSON does
        // not parse, the method returns with everything cancelled and nothing armed.
        cancelAll(ctx);
        JSONObject s;
        try { s = new JSONObject(ModesStore.schedules(ctx)); } catch (Exception e) { return; }
        scheduleOne(ctx, s.optJSONObject("sleep"), "sleep", RC_SLEEP_START, RC_SLEEP_END);
        scheduleOne(ctx, s.optJSONObject("focus"), "focus", RC_FOCUS_START, RC_FOCUS_END);
        scheduleOne(ctx, s.optJSONObject("relax"), "relax", RC_RELAX_START, RC_RELAX_END);
    }

    static void scheduleOne(Context ctx, JSONObject w, String type, int startRc, int endRc) {
        // A window is skipped when missing or when its "on" flag is not true.
        if (w == null || !w.optBoolean("on", false)) return;
        String start = w.optString("start", "");
        String end = w.optString("end", "");
        JSONArray days = w.optJSONArray("days");
        long now = System.currentTimeMillis();
        long nextStart = nextAt(start, days, false, now);
        // For an overnight window the end falls on the day after a listed start day, so nextAt
        // checks the previous day against the list when placing the end.
        long nextEnd = nextAt(end, days, isOvernight(start, end), now);
        // nextAt returns -1 for an unparsable time or no allowed day, and that alarm is then not
        // set; only the next single occurrence of each is armed.
        if (nextStart > 0) setAlarm(ctx, nextStart, startRc, type, "start");
        if (nextEnd > 0) setAlarm(ctx, nextEnd, endRc, type, "end");
    }

    static void cancelAll(Context ctx) {
        int[] codes = { RC_SLEEP_START, RC_SLEEP_END, RC_FOCUS_START, RC_FOCUS_END, RC_RELAX_START, RC_RELAX_END };
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Every code is rebuilt with "sleep"/"start" extras; PendingIntent matching ignores
        // extras, so the request code with the same receiver and action finds each mode's alarm.
        for (int c : codes) am.cancel(pi(ctx, c, "sleep", "start"));
    }

    static void setAlarm(Context ctx, long atMillis, int code, String type, String action) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null || atMillis <= 0) return;
        PendingIntent pi = pi(ctx, code, type, action);
        try {
            // From API 31 exact alarms need the user's permission; without it an inexact alarm
            // that may fire while idle is set instead. A SecurityException on the exact call also
            // drops to the inexact one.
            if (Build.VERSION.SDK_INT >= 31) {
                if (am.canScheduleExactAlarms()) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
                } else {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
                }
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
            }
        } catch (SecurityException e) {
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi); } catch (Exception ignored) {}
        }
    }

    static PendingIntent pi(Context ctx, int requestCode, String type, String action) {
        Intent intent = new Intent(ctx, ModesAlarmReceiver.class);
        intent.setAction("ai.fendalor.health.MODE_ALARM");
        intent.putExtra("zh_mode_type", type);
        intent.putExtra("zh_mode_action", action);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
        // rearmed code carries the new type and action; FLAG_IMMUTABLE gives the explicit
        // mutability Android 12+ requires.
        return PendingIntent.getBroadcast(ctx, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Próxima ocurrencia (ms) del "HH:mm" dentro de los días permitidos; -1 si es inválido. */
    static long nextAt(String hhmm, JSONArray days, boolean overnight, long now) {
        int[] t = parseHm(hhmm);
        if (t == null) return -1;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        // Offsets 0 through 7 cover today and the same weekday next week, so a window on a single
        // weekday whose time already passed today is still found seven days later.
        for (int offset = 0; offset < 8; offset++) {
            Calendar day = (Calendar) c.clone();
            day.add(Calendar.DATE, offset);
            day.set(Calendar.HOUR_OF_DAY, t[0]);
            day.set(Calendar.MINUTE, t[1]);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);

            int dow = day.get(Calendar.DAY_OF_WEEK);          // 1=dom..7=sáb
            int jsDay = dow - 1;                              // 0=dom..6=sáb
            // Maps to the previous day in 0–6 terms: Monday has dow 2, (2+5)%7 = 0, Sunday; Sunday
            // has dow 1, (1+5)%7 = 6, Saturday.
            if (overnight) jsDay = (dow + 5) % 7;             // arranca en "ayer"
            if (!dayAllowed(days, jsDay)) continue;
            // Must be strictly later than now; a time equal to now moves to the next allowed day.
            if (day.getTimeInMillis() > now) return day.getTimeInMillis();
        }
        return -1;
    }

    static boolean dayAllowed(JSONArray days, int jsDay) {
        // A null or empty list allows every day.
        if (days == null || days.length() == 0) return true;
        // Entries that are not integers read as -1 and never match.
        for (int i = 0; i < days.length(); i++) if (days.optInt(i, -1) == jsDay) return true;
        return false;
    }

    static boolean isOvernight(String s, String e) {
        int[] a = parseHm(s), b = parseHm(e);
        // Compares minutes since midnight: 23:00 to 07:00 gives 1380 >= 420, so overnight; equal
        // start and end also count as overnight.
        return a != null && b != null && (a[0] * 60 + a[1]) >= (b[0] * 60 + b[1]);
    }

    static int[] parseHm(String hhmm) {
        // Parts after the second are ignored, so "07:30:15" parses as 7:30; a missing minute,
        // non-number or out-of-range value gives null.
        if (hhmm == null || !hhmm.contains(":")) return null;
        try {
            String[] p = hhmm.split(":");
            int h = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]);
            if (h < 0 || h > 23 || m < 0 || m > 59) return null;
            return new int[] { h, m };
        } catch (Exception e) { return null; }
    }

    // ─── helpers ───

    static boolean canExact(Context ctx) {
        // Before API 31 exact alarms need no special permission, so this reports true.
        if (Build.VERSION.SDK_INT < 31) return true;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    static boolean isIgnoringBattery(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    static NotificationManager nm(Context ctx) {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static String policyToString(NotificationManager.Policy p) {
        if (p == null) return "";
        // Stored as "categories,callSenders,messageSenders"; no other policy fields are kept, so
        // restore rebuilds only these three.
        return p.priorityCategories + "," + p.priorityCallSenders + "," + p.priorityMessageSenders;
    }

    static NotificationManager.Policy policyFromString(String s) {
        // Empty or malformed input, or fewer than three parts, gives null.
        if (s == null || s.isEmpty()) return null;
        try {
            String[] p = s.split(",");
            return new NotificationManager.Policy(
                Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        } catch (Exception e) { return null; }
    }

    private void startFirst(Intent[] candidates) {
        for (Intent it : candidates) {
            // Null entries are skipped; the loop stops at the first intent that starts.
            if (it != null && startSett(it)) return;
        }
    }

    private boolean startSett(Intent it) {
        try {
            // NEW_TASK is needed to start an activity from a non-activity context; any launch
            // failure returns false so callers can try a fallback.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(it);
            return true;
        } catch (Exception e) { return false; }
    }

    private static Intent settingsIntent(String pkg, String cls) {
        Intent it = new Intent();
        // Explicit component with no action; if the class cannot be started, startSett returns
        // false and the next candidate is tried.
        it.setClassName(pkg, cls);
        return it;
    }

    private static Intent wellbeing() {
        Intent it = new Intent(Intent.ACTION_MAIN);
        // Main-action intent limited to one package, used as one fallback among the grayscale
        // candidates.
        it.setPackage("com.google.android.apps.wellbeing");
        return it;
    }
}
