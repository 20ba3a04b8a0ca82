/*
 * Checks the texts that TimeFormat produces for rule time ranges, durations and intervals, and its
 * day boundaries. Some tests change the JVM's default time zone or the system 12/24-hour setting.
 * The zone in force before each test is put back after it, so a zone set in one test does not leak
 * into another.
 */
package com.raltatro.athome.center.ui.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.raltatro.athome.center.model.IRuleModifierDuration;
import com.raltatro.athome.center.model.IRuleModifierTimeRange;
import com.raltatro.athome.center.model.ITriggerInterval;
import com.raltatro.athome.center.model.impl.RuleModifierProviderDuration;
import com.raltatro.athome.center.model.impl.RuleModifierProviderTimeRange;
import com.raltatro.athome.center.model.impl.TriggerProviderInterval;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

/** TimeFormat as the rule editor, the rule modifiers and triggers and the history use it. */
@RunWith(RobolectricTestRunner.class)
public class TimeFormatTest {
	/**
	 * JUnit makes a new instance for each test, so this holds the zone in force before that test
	 * changed it.
	 */
	private final TimeZone mZone = TimeZone.getDefault();
	private final Context mContext = RuntimeEnvironment.getApplication();

	@After
	public void restoreZone() {
		// Runs after each test, passed or failed.
		TimeZone.setDefault(mZone);
	}

	/** A time in the day, kept as milliseconds from midnight, shows as set whatever the time zone. */
	@Test
	public void timeRangeShowsTheTimesOfTheDayAsSet() {
		// A zone away from UTC, so the text would show any shift if the milliseconds from midnight
		// were read as an instant.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		IRuleModifierTimeRange range = RuleModifierProviderTimeRange.INSTANCE.newModifier();
		range.setTimeRange(TimeFormat.getMsFromHourMinuteSeconds(8, 30, 0), TimeFormat.getMsFromHourMinuteSeconds(20, 0, 0));

		// TIME_12_24 set to "24" makes the description use the 24-hour clock with leading zeros;
		// "12" below switches it to AM/PM.
		Settings.System.putString(mContext.getContentResolver(), Settings.System.TIME_12_24, "24");
		assertEquals("between 08:30 and 20:00", range.getDescription(mContext));
		Settings.System.putString(mContext.getContentResolver(), Settings.System.TIME_12_24, "12");
		String twelve = range.getDescription(mContext);
		// \s accepts a single whitespace character before AM and PM rather than one exact space.
		assertTrue(twelve, twelve.matches("between 8:30\\sAM and 8:00\\sPM"));
	}

	/** Durations and intervals show their non-zero parts; the editor splits and joins them back. */
	@Test
	public void durationsShowTheirHoursMinutesAndSeconds() {
		IRuleModifierDuration duration = RuleModifierProviderDuration.INSTANCE.newModifier();
		duration.configure(TimeFormat.getMsFromHourMinuteSeconds(1, 30, 0));
		// The zero seconds part is left out of the text.
		assertEquals("for 1 h 30 min", duration.getDescription(mContext));

		ITriggerInterval interval = TriggerProviderInterval.INSTANCE.newTrigger();
		// The interval is configured in milliseconds: 10000 ms shows as 10 s.
		interval.configure(10000);
		assertEquals("every 10 s", interval.getDescription(mContext));

		// 999 ms added to 2:05:07 still splits to 2, 5, 7, so the split drops leftover
		// milliseconds instead of rounding up.
		assertArrayEquals(new int[] { 2, 5, 7 }, TimeFormat.getHourMinuteSecondsFromMs(TimeFormat.getMsFromHourMinuteSeconds(2, 5, 7) + 999));
	}

	/** The history's "today" starts at local midnight, right after the end of yesterday. */
	@Test
	public void daysStartAtLocalMidnight() {
		// India's offset of five and a half hours means a midnight taken from UTC or from whole
		// hours would not fall at local 0:00.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		long today = TimeFormat.getStartTimeOfDay(0);
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(today);
		// Each field is zero or more, so the sum is zero only when hour, minute, second and
		// millisecond are all zero.
		assertEquals(0, start.get(Calendar.HOUR_OF_DAY) + start.get(Calendar.MINUTE) + start.get(Calendar.SECOND) + start.get(Calendar.MILLISECOND));
		// Now must fall in the 24 hours starting at today's midnight.
		assertTrue(today <= System.currentTimeMillis() && System.currentTimeMillis() - today < 24 * 3600 * 1000L);
		// One day back, the day ends one millisecond before today starts.
		assertEquals(today - 1, TimeFormat.getEndTimeOfDay(1));
		// Yesterday's start is a plain 24 hours earlier, as the zone has no daylight saving shift.
		assertEquals(today - 24 * 3600 * 1000L, TimeFormat.getStartTimeOfDay(1));
	}
}
