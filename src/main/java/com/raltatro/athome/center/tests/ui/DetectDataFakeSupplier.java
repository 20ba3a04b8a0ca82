/*
 * Supplies generated detection history points to a DataSource for testing the history graph. A
 * request stores its time window in a Bundle and is answered one second later on the main looper,
 * where the handler picks the data shape from the point number fixed at construction. 0 produces
 * one narrow bar, 100000 produces three alternating narrow segments, and any other value produces
 * that many alternating points spread over the window. The static factories wrap a new supplier in
 * a ListDataSource.
 */
package com.raltatro.athome.center.tests.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.raltatro.athome.center.ui.history.DataPoint;
import com.raltatro.athome.center.ui.history.DataSource;
import com.raltatro.athome.center.ui.history.ListDataSource;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class DetectDataFakeSupplier implements DataSource.DataSupplier {
	private static final int TIME_RANDOM_RANGE = 1000;

	public static final long TYPE_SINGLE_NARROW_BAR = 0;
	public static final long TYPE_ADJACENT_NARROW_BARS = 100000;
	private static final long SET_DATA_DELAY = 1000;// ms
	private static final int MSG_SET_DATA = 0;
	private static final String KEY_FROM = "from";
	private static final String KEY_TO = "to";
	private static final String KEY_LIMIT = "limit";
	private DetectDataFakeSupplier() {

	}

	/**
	 * Default of 100 points; a negative value given to the constructor is ignored and this default
	 * is kept.
	 */
	private long mPointNumber = 100;
	private DetectDataFakeSupplier(long pointNumber) {
		if (pointNumber >= 0) 
			mPointNumber = pointNumber;
	}

	/**
	 * Bound to the main looper, so setData on the target runs on the UI thread whichever thread
	 * called requestData.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == MSG_SET_DATA) {
				DataSource target = (DataSource) msg.obj;
				Bundle data = msg.getData();
				long from = data.getLong(KEY_FROM);
				long to = data.getLong(KEY_TO);
				long limit = data.getLong(KEY_LIMIT);
				if (limit == TYPE_SINGLE_NARROW_BAR) {
					target.setData(createAloneValueData(from, to));
				} else if (limit == TYPE_ADJACENT_NARROW_BARS) {
					target.setData(createAdjacentNarrowBars(from, to));
				} else {
					target.setData(createNumerousValueData(from, to, limit));
				}
			}
		};
	};

	public void requestData(DataSource target, long time, TimeUnit timeUnit, long limit) {
		long to = System.currentTimeMillis();
		// The window ends now and reaches back by the given duration, e.g. 2 hours gives from =
		// now - 7,200,000 ms.
		long from = to - timeUnit.toMillis(time);
		requestData(target, from, to, limit);
	}

	@Override
	public void requestData(DataSource target, long from, long to, long limit) {
		Message msg = mHandler.obtainMessage(MSG_SET_DATA, target);
		Bundle data = new Bundle();
		data.putLong(KEY_FROM, from);
		data.putLong(KEY_TO, to);
		// The limit argument is not forwarded; the supplier's own mPointNumber decides which shape
		// the handler builds.
		data.putLong(KEY_LIMIT, mPointNumber);
		msg.setData(data);
		mHandler.sendMessageDelayed(msg, SET_DATA_DELAY);
	}

	private List<DataPoint> createAloneValueData(long from, long to) {
		Random random = new Random();
		// Places a single 1 pulse near the window's middle. Example: from=0, to=10000 gives middle
		// 5000; because the window exceeds 2000 ms the rise moves to 4000..5999, say 5200, and the
		// fall lands 1..999 ms later, say 5700, giving points (0,0), (5200,1), (5700,0).
		long aloneValueTime = (to + from) / 2;
		if (to - from > 2 * TIME_RANDOM_RANGE) {
			aloneValueTime = (to + from) / 2 - TIME_RANDOM_RANGE + random.nextInt(2 * TIME_RANDOM_RANGE);
		}

		long stateChangeTime;
		if (to - aloneValueTime > TIME_RANDOM_RANGE) {
			stateChangeTime = aloneValueTime + 1 + random.nextInt(TIME_RANDOM_RANGE - 1);
		} else {
			// Within the last 1000 ms of the window the fall is drawn from [rise, to); the modulo
			// needs to to lie after the rise.
			stateChangeTime = aloneValueTime + Math.abs(random.nextLong() % (to - aloneValueTime));
		}

		List<DataPoint> result = Lists.newArrayList();
		result.add(new DataPoint(from, 0));
		result.add(new DataPoint(aloneValueTime, 1));
		result.add(new DataPoint(stateChangeTime, 0));

		return result;
	}

	private List<DataPoint> createAdjacentNarrowBars(long from, long to) {
		List<DataPoint> aloneValueData = createAloneValueData(from, to);
		if (aloneValueData.size() >= 3) {
			Random random = new Random();
			List<DataPoint> result = Lists.newArrayList();
			result.add(new DataPoint(from, 0));

			long pointTime = aloneValueData.get(1).getTime();
			long newInsertTime;
			// 1st narrow bar
			if (pointTime - from > TIME_RANDOM_RANGE) {
				// A new 1 segment opens up to 999 ms before the original rise, or halfway between
				// from and the rise when they are closer, and closes at the original rise. A 0
				// segment then runs up to the original fall, where a third segment at 1 begins.
				newInsertTime = pointTime - random.nextInt(TIME_RANDOM_RANGE - 1) - 1;
			} else {
				newInsertTime = from + (pointTime - from) / 2;
			}
			result.add(new DataPoint(newInsertTime, 1));
			result.add(new DataPoint(pointTime, 0));

			// the 3rd narrow bar
			pointTime = aloneValueData.get(2).getTime();
			result.add(new DataPoint(pointTime, 1));
			// end
			if (to - pointTime > TIME_RANDOM_RANGE) {
				// The closing 0 comes 1..999 ms after the last rise, or halfway to to when less
				// than 1000 ms remain.
				newInsertTime = pointTime + 1 + random.nextInt(TIME_RANDOM_RANGE - 1);
			} else {
				newInsertTime = pointTime + (to - pointTime) / 2;
			}
			result.add(new DataPoint(newInsertTime, 0));
			return result;
		} else {
			return aloneValueData;
		}
	}

	private List<DataPoint> createNumerousValueData(long from, long to, long limit) {
		List<DataPoint> result = Lists.newArrayList();
		Random random = new Random();
		long timeRange = to - from;
		// limit is never 0 here, because 0 selects the single bar, and the constructor refuses
		// negatives, so the divisor is positive. Example: from=0, to=1000, limit=4 gives 250 ms
		// slots, one point at a random offset in each, with states 0,1,0,1 after the leading point
		// at state 1.
		long unitInterval = timeRange / limit;
		int currentState = 0;
		result.add(new DataPoint(from, 1));
		for (int i = 0; i < limit; i++) {
			// When the window is shorter than limit milliseconds, unitInterval is 0 and every
			// point falls at from.
			long currentTime = (unitInterval > 0 ? Math.abs(random.nextLong() % unitInterval) : 0) + i * unitInterval + from;
			result.add(new DataPoint(currentTime, currentState));
			if (currentState == 0) {
				currentState = 1;
			} else {
				currentState = 0;
			}
		}
		return result;
	}

	public static DataSource getFakeDataSource(long pointNumber) {
		DataSource.DataSupplier dataSupplier = new DetectDataFakeSupplier(pointNumber);
		return new ListDataSource(dataSupplier);
	}

	public static DataSource getFakeDataSource() {
		DataSource.DataSupplier dataSupplier = new DetectDataFakeSupplier();
		return new ListDataSource(dataSupplier);
	}

	/**
	 * Maps the special shape values to their names and any other value to a point count, with the
	 * singular form for 1.
	 */
	public static String getDataTypeDescription(long pointNumber) {
		if (pointNumber == DetectDataFakeSupplier.TYPE_SINGLE_NARROW_BAR) {
			return "Single narrow bar";
		}

		if (pointNumber == DetectDataFakeSupplier.TYPE_ADJACENT_NARROW_BARS) {
			return "Adjacent narrow bars";
		}

		if (pointNumber == 1) {
			return "1 point";
		}

		return pointNumber + " points";
	}

	public static String getDataTypesDescription() {
		return "  " + DetectDataFakeSupplier.TYPE_SINGLE_NARROW_BAR + " - Single narrow bar\n" + "  "
				+ DetectDataFakeSupplier.TYPE_ADJACENT_NARROW_BARS + " - 3 adjacent narrow bars\n"
				+ "  others - data with point amount";
	}

}
