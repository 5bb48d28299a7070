package ai.fendalor.health;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Tema de la app: la elección guardada ("system", "light" o "dark") como modo noche de AppCompat. */
@CapacitorPlugin(name = "FendalorTheme")
public class ThemePlugin extends Plugin {

  /** The stored theme choice; "system" when none was stored. */
  static String saved(Context c) {
    return ActivityStore.prefs(c).getString("theme", "system");
  }

  /** Applies the choice as AppCompat's default night mode. Called before super.onCreate
   *  (beforeCreate), so the activity is built with it and nothing needs recreating. */
  static void applyNight(Activity a, String theme, boolean beforeCreate) {
    AppCompatDelegate.setDefaultNightMode("dark".equals(theme) ? AppCompatDelegate.MODE_NIGHT_YES
      : "light".equals(theme) ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
  }
}
