/*
 * Persists Modes state in one private SharedPreferences file: the snapshot taken before a mode is
 * applied, the active mode with its flags, and the schedule JSON from the web side. Writes use
 * apply(), so they reach disk asynchronously while later reads through the same preferences
 * already see them.
 */
package ai.fendalor.health;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Estado persistente de Modos.
 * Guarda: estado previo (para restaurar), modo activo, config de ventanas y el
 * toggle "Silenciar apps".
 */
final class ModesStore {
    static final String PREFS = "zh_modes";

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ── Estado previo (antes de aplicar un modo) ──
    static void savePrev(Context ctx, int filter, String policyStr, int ringer) {
        // All four values go in one edit with hasPrev set true, so the flag and the values are
        // committed together.
        prefs(ctx).edit()
            .putInt("prevFilter", filter)
            .putString("prevPolicy", policyStr != null ? policyStr : "")
            .putInt("prevRinger", ringer)
            .putBoolean("hasPrev", true).apply();
    }

    static boolean hasPrev(Context ctx) { return prefs(ctx).getBoolean("hasPrev", false); }
    /**
     * Without a snapshot these defaults come back: filter 0, empty policy and ringer -1, and -1
     * makes restore leave the ringer unchanged.
     */
    static int prevFilter(Context ctx) { return prefs(ctx).getInt("prevFilter", 0); }
    static String prevPolicy(Context ctx) { return prefs(ctx).getString("prevPolicy", ""); }
    static int prevRinger(Context ctx) { return prefs(ctx).getInt("prevRinger", -1); }
    /**
     * Only the flag is reset; the old values stay but are ignored until the next savePrev
     * overwrites them.
     */
    static void clearPrev(Context ctx) { prefs(ctx).edit().putBoolean("hasPrev", false).apply(); }

    // ── Modo activo ──
    static void setActive(Context ctx, String type, boolean dnd, boolean vibrate, boolean muteApp) {
        // active is derived from type: a null or empty type stores active false with an empty
        // activeType.
        prefs(ctx).edit()
            .putString("activeType", type != null ? type : "")
            .putBoolean("active", type != null && !type.isEmpty())
            .putBoolean("dnd", dnd).putBoolean("vibrate", vibrate)
            .putBoolean("muteApp", muteApp).apply();
    }

    static void clearActive(Context ctx) {
        prefs(ctx).edit().putBoolean("active", false).putString("activeType", "").apply();
    }

    static boolean isActive(Context ctx) { return prefs(ctx).getBoolean("active", false); }
    static String activeType(Context ctx) { return prefs(ctx).getString("activeType", ""); }
    static boolean muteApp(Context ctx) { return prefs(ctx).getBoolean("muteApp", false); }

    // ── Config de ventanas (JSON de JS) ──
    static void saveSchedules(Context ctx, String json) {
        // A null json is stored as "{}" so scheduleAll always has an object to parse.
        prefs(ctx).edit().putString("schedules", json != null ? json : "{}").apply();
    }
    static String schedules(Context ctx) { return prefs(ctx).getString("schedules", "{}"); }

    private ModesStore() {}
}
