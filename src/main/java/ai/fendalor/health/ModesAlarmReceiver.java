package ai.fendalor.health;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Alarma de Modos: al inicio aplica DND/vibración/silencio según la config guardada
 * del tipo; al final restaura. Después reprograma las alarmas.
 */
public class ModesAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null) return;
        String type = intent.getStringExtra("zh_mode_type");
        String action = intent.getStringExtra("zh_mode_action");
        // A missing type defaults to "sleep". Any action other than "end", including none, turns
        // the mode on.
        if (type == null) type = "sleep";
        boolean turnOn = !"end".equals(action);

        // Respeta la config guardada del tipo (dnd / vibrate / muteApp); sin config, todo desactivado
        try {
            JSONObject sch = new JSONObject(ModesStore.schedules(ctx)).optJSONObject(type);
            // With no saved config for the type, every flag is false. The defaults apply only to
            // flags missing from an existing config.
            boolean dnd = sch != null && sch.optBoolean("dnd", true);
            boolean vibrate = sch != null && sch.optBoolean("vibrate", "sleep".equals(type));
            boolean muteApp = sch != null && sch.optBoolean("muteApp", true);
            if (turnOn) ModesPlugin.apply(ctx, type, dnd, vibrate, muteApp);
            else ModesPlugin.restore(ctx);
        } catch (Exception ignored) {
            // Config ilegible: valores por defecto del tipo
            if (turnOn) ModesPlugin.apply(ctx, type, true, "sleep".equals(type), true);
            else ModesPlugin.restore(ctx);
        }

        // Runs after both the apply path and the restore path, including the fallback.
        ModesPlugin.scheduleAll(ctx);
    }
}
