/*
 * Tests inactivity reminders end to end through the FendalorActivity plugin, then the rules
 * ActivityStore.nextReminder and inRange apply to interval, snooze, quiet hours and weekdays. The
 * end-to-end test moves the shadow clock with Jobs.set and d.waitMinutes and feeds step counts
 * with d.steps, so reminders fire from real alarms.
 */
package ai.fendalor.health;

import static ai.fendalor.health.Jobs.*;
import static org.junit.Assert.*;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;

import host.Device;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Inactivity reminders, and the time rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class InactivityTest {

  @Test
  public void remindsAfterTheSetMinutesSnoozesAndReanchorsOnMovement() throws Exception {
    Device d = new Device(launch());
    d.grant(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
    // The clock is set to 10:00 two days ahead, with a step baseline of 1000.
    long now = set(2, 10, 0);
    d.steps(1000);
    long next = data(d.call("FendalorActivity", "setInactivity",
        json("enabled", true, "minutes", 60, "snoozeMin", 90, "lastMove", now))).getLong("next");
    // Next reminder = lastMove 10:00 + 60 minutes.
    assertEquals(day(2, 11, 0), next);

    d.waitMinutes(60);
    Notification n = notifications(d).get(0);
    assertEquals("¿Un respiro para moverte?", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Posponer", n.actions[0].title.toString());

    // Snoozing at 11:00 dismisses the reminder and moves the next one to 11:00 + 90 = 12:30.
    n.actions[0].actionIntent.send();
    d.sync();
    assertEquals(0, notifications(d).size());
    assertEquals(day(2, 12, 30), ActivityStore.prefs(d.app).getLong("inactNext", 0));

    // A rise to 1060 steps counts as movement, so at 12:30 nothing shows and the anchor resets:
    // 12:30 + 60 = 13:30.
    d.steps(1060);
    d.waitMinutes(90);
    assertEquals(0, notifications(d).size());
    assertEquals(day(2, 13, 30), ActivityStore.prefs(d.app).getLong("inactNext", 0));
  }

  @Test
  public void nextReminderClampsTheIntervalAndMovesOutOfDisallowedTimes() {
    Context c = RuntimeEnvironment.getApplication();
    SharedPreferences.Editor e = ActivityStore.prefs(c).edit().putBoolean("inactEnabled", true);
    long last = day(2, 10, 0);
    e.putInt("inactMinutes", 5).commit();
    // 5 minutes is raised to 15 (10:15), and 300 is lowered to 240 (14:00).
    assertEquals(day(2, 10, 15), ActivityStore.nextReminder(c, last, last));
    e.putInt("inactMinutes", 300).commit();
    assertEquals(day(2, 14, 0), ActivityStore.nextReminder(c, last, last));
    e.putInt("inactMinutes", 60).putLong("snoozeUntil", day(2, 11, 40)).commit();
    // An active snooze wins over the 11:00 interval result.
    assertEquals(day(2, 11, 40), ActivityStore.nextReminder(c, last, last));

    e.putLong("snoozeUntil", 0).putString("quietStart", "10:30").putString("quietEnd", "11:30").commit();
    // 11:00 falls in quiet hours 10:30–11:30, so the result is 12:30, one interval after the quiet
    // end.
    assertEquals(day(2, 12, 30), ActivityStore.nextReminder(c, last, last));
    long evening = day(2, 20, 30);
    // 20:30 + 60 gives 21:30, which is not allowed, so the reminder moves to 9:00 the next day.
    assertEquals(day(3, 9, 0), ActivityStore.nextReminder(c, evening, evening));

    Calendar saturday = Calendar.getInstance();
    saturday.setTimeInMillis(day(2, 10, 0));
    while (saturday.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) saturday.add(Calendar.DATE, 1);
    // An empty quietStart turns quiet hours off; with weekdaysOnly, Saturday moves to Monday at
    // 9:00.
    e.putString("quietStart", "").putBoolean("weekdaysOnly", true).commit();
    long sat = saturday.getTimeInMillis();
    saturday.add(Calendar.DATE, 2);
    saturday.set(Calendar.HOUR_OF_DAY, 9);
    assertEquals(saturday.getTimeInMillis(), ActivityStore.nextReminder(c, sat, sat));
  }

  @Test
  public void rangesWrapAroundMidnight() {
    // 22:00–07:00 wraps past midnight, so 23:00 and 0:00 are inside, while the end 07:00 and noon
    // are outside; equal start and end is empty.
    assertTrue(ActivityStore.inRange(23 * 60, 22 * 60, 7 * 60));
    assertTrue(ActivityStore.inRange(0, 22 * 60, 7 * 60));
    assertFalse(ActivityStore.inRange(7 * 60, 22 * 60, 7 * 60));
    assertFalse(ActivityStore.inRange(12 * 60, 22 * 60, 7 * 60));
    assertFalse(ActivityStore.inRange(12 * 60, 8 * 60, 8 * 60));
  }
}
