/*
 * Robolectric tests for the FendalorModes plugin: the status flags, applying and restoring
 * do-not-disturb and ringer state, and the scheduled sleep and focus windows. The tests turn on
 * notification-policy access, exact alarms and battery exemption through shadows, then check what
 * the plugin reports and changes. Window tests set the clock, read the alarms armed for
 * ModesAlarmReceiver and advance time so those alarms fire. The last test checks the static
 * parsers, nextAt and the policy string round trip directly.
 */
package ai.fendalor.health;

import static ai.fendalor.health.Jobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.NotificationManager.Policy;
import android.media.AudioManager;

import host.Device;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Modes status, apply/restore and scheduled windows, and the time rules. */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {
  static final String MODES = "FendalorModes";

  @Test
  public void statusReportsAccessAlarmsBatteryAndTheRemindersChannelBypassesDnd() throws Exception {
    Device d = new Device(launch());
    JSONObject s = data(d.call(MODES, "getStatus", null));
    assertFalse(s.getBoolean("dndGranted"));
    // Every flag starts false; each one turns true only after its shadow grants it.
    assertFalse(s.getBoolean("exactGranted"));
    assertFalse(s.getBoolean("batteryIgnored"));
    assertFalse(s.getBoolean("active"));
    shadowOf(d.app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    shadowOf(d.app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(d.app.getPackageName(), true);
    s = data(d.call(MODES, "getStatus", null));
    assertTrue(s.getBoolean("dndGranted"));
    assertTrue(s.getBoolean("exactGranted"));
    assertTrue(s.getBoolean("batteryIgnored"));
    assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, s.getInt("interruptionFilter"));

    // After this call the "reminders" channel may bypass do-not-disturb.
    d.call(MODES, "protectMedsChannel", null);
    assertTrue(d.app.getSystemService(NotificationManager.class).getNotificationChannel("reminders").canBypassDnd());
  }

  @Test
  public void applyModeSetsPriorityAndVibrateAndRestorePutsBackTheStateBeforeTheFirstMode() throws Exception {
    Device d = new Device(launch());
    NotificationManager nm = d.app.getSystemService(NotificationManager.class);
    AudioManager am = d.app.getSystemService(AudioManager.class);
    // Without dnd the mode becomes active but the interruption filter stays ALL.
    d.call(MODES, "applyMode", json("type", "focus"));
    JSONObject s = data(d.call(MODES, "getStatus", null));
    assertEquals("focus", s.getString("activeType"));
    assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
    d.call(MODES, "restoreMode", null);
    assertFalse(data(d.call(MODES, "getStatus", null)).getBoolean("active"));

    shadowOf(nm).setNotificationPolicyAccessGranted(true);
    // The policy from before any mode, which restore must bring back.
    Policy before = new Policy(Policy.PRIORITY_CATEGORY_CALLS, Policy.PRIORITY_SENDERS_STARRED, Policy.PRIORITY_SENDERS_ANY);
    nm.setNotificationPolicy(before);
    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    // Sleep with dnd gives the PRIORITY filter that only lets alarms and reminders through, and
    // vibrate sets the ringer to vibrate.
    d.call(MODES, "applyMode", json("type", "sleep", "dnd", true, "vibrate", true));
    assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());
    assertEquals(Policy.PRIORITY_CATEGORY_ALARMS | Policy.PRIORITY_CATEGORY_REMINDERS, nm.getNotificationPolicy().priorityCategories);
    assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
    // Applying a second mode on top must not replace the saved state: restore below returns to the
    // policy and ringer from before sleep.
    d.call(MODES, "applyMode", json("type", "focus", "dnd", true));

    d.call(MODES, "restoreMode", null);
    assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
    assertEquals(before.priorityCategories, nm.getNotificationPolicy().priorityCategories);
    assertEquals(before.priorityCallSenders, nm.getNotificationPolicy().priorityCallSenders);
    assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
    assertFalse(data(d.call(MODES, "getStatus", null)).getBoolean("active"));
  }

  private static List<Long> modeAlarms(Device d) {
    List<Long> at = new ArrayList<>();
    // Trigger times of the alarms aimed at ModesAlarmReceiver, soonest first.
    for (ShadowAlarmManager.ScheduledAlarm a : alarms(d.app, ModesAlarmReceiver.class)) at.add(a.triggerAtTime);
    return at;
  }

  /**
   * Calendar numbers Sunday as 1, so subtracting 1 gives JavaScript's getDay numbering (Sunday 0),
   * the form scheduleWindows reads.
   */
  private static int jsDay(long t) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(t);
    return c.get(Calendar.DAY_OF_WEEK) - 1;
  }

  @Test
  public void windowsApplyAtTheStartRestoreAtTheEndAndRearm() throws Exception {
    Device d = new Device(launch());
    NotificationManager nm = d.app.getSystemService(NotificationManager.class);
    shadowOf(nm).setNotificationPolicyAccessGranted(true);
    set(2, 12, 0);
    // Only the weekday of the test day, so each window recurs weekly.
    JSONArray days = new JSONArray().put(jsDay(day(2, 12, 0)));
    d.call(MODES, "scheduleWindows", json("sleep", json("on", true, "start", "22:00", "end", "07:00", "days", days),
        "focus", json("on", false, "start", "09:00", "end", "10:00")));
    // Sleep arms its start at 22:00 and its overnight end at 07:00 the next day; focus is off and
    // arms nothing.
    assertEquals(List.of(day(2, 22, 0), day(3, 7, 0)), modeAlarms(d));

    // Ten hours after noon the start alarm fires: sleep is applied and the next start is armed one
    // week later, on day 9.
    d.waitMinutes(10 * 60);
    assertEquals("sleep", data(d.call(MODES, "getStatus", null)).getString("activeType"));
    assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.getCurrentInterruptionFilter());
    assertEquals(List.of(day(3, 7, 0), day(9, 22, 0)), modeAlarms(d));

    // Nine more hours reach 07:00, where the end alarm restores the filter and rearms the end
    // after the next start.
    d.waitMinutes(9 * 60);
    assertFalse(data(d.call(MODES, "getStatus", null)).getBoolean("active"));
    assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
    assertEquals(List.of(day(9, 22, 0), day(10, 7, 0)), modeAlarms(d));

    d.call(MODES, "cancelSchedules", null);
    assertEquals(List.of(), modeAlarms(d));
  }

  @Test
  public void timesAndPoliciesParseOnlyValidValues() throws Exception {
    // Hour 24, minute 60, a missing colon or an empty hour give null; a single-digit hour is
    // accepted.
    assertNull(ModesPlugin.parseHm("24:00"));
    assertNull(ModesPlugin.parseHm("12:60"));
    assertNull(ModesPlugin.parseHm("7"));
    assertNull(ModesPlugin.parseHm(":30"));
    assertArrayEquals(new int[] { 7, 5 }, ModesPlugin.parseHm("7:05"));
    assertTrue(ModesPlugin.isOvernight("22:00", "07:00"));
    // Equal start and end count as overnight.
    assertTrue(ModesPlugin.isOvernight("08:00", "08:00"));
    assertFalse(ModesPlugin.isOvernight("08:00", "17:00"));

    long noon = day(2, 12, 0);
    // An invalid time gives -1; 11:00 has passed at noon, so the next one is tomorrow; 12:00
    // restricted to today's weekday counts as passed and goes a week ahead.
    assertEquals(-1, ModesPlugin.nextAt("25:00", null, false, noon));
    assertEquals(day(3, 11, 0), ModesPlugin.nextAt("11:00", null, false, noon));
    assertEquals(day(9, 12, 0), ModesPlugin.nextAt("12:00", new JSONArray().put(jsDay(noon)), false, noon));

    Policy p = new Policy(Policy.PRIORITY_CATEGORY_ALARMS, Policy.PRIORITY_SENDERS_CONTACTS, Policy.PRIORITY_SENDERS_STARRED);
    // Categories and both sender settings survive the string round trip, while a malformed string
    // gives null.
    Policy back = ModesPlugin.policyFromString(ModesPlugin.policyToString(p));
    assertEquals(p.priorityCategories, back.priorityCategories);
    assertEquals(p.priorityCallSenders, back.priorityCallSenders);
    assertEquals(p.priorityMessageSenders, back.priorityMessageSenders);
    assertNull(ModesPlugin.policyFromString("1,x"));
  }
}
