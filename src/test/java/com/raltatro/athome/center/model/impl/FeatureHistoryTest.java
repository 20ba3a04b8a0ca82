/*
 * Builds a remote home with a motion-tag peripheral that has a magnet feature, and writes six
 * samples straight into the cache's raw value table on the cache's executor. It then reads them
 * back twice: through the feature's chart data source, polled on the main looper until points
 * arrive, and through the table's query itself.
 */
package com.raltatro.athome.center.model.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.db.CacheDb;
import com.raltatro.athome.center.model.IDataQuery;
import com.raltatro.athome.center.model.IMagneticSwitchFeature;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.RemoteHome;
import com.raltatro.athome.center.ui.history.DataPoint;
import com.raltatro.athome.center.ui.history.DataSource;
import com.raltatro.athome.lib.connect.home.AHome;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * A door sensor's history as its chart reads it: the samples stored in the cache's value table
 * come back as DataPoints, oldest first, limited to the time frame plus the state it began in.
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureHistoryTest {

	@Test
	public void storedSamplesComeBackForTheTimeFrameWithTheStateBeforeIt() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The RemoteHome gives the peripheral a cache database; the callbacks come from an inner
		// class of HomeManager, hence the .new form.
		Home home = new RemoteHome(app, new AHome(UUID.randomUUID(), "Home"), HomeManager.getInstance().new HomeManagerCallbacks());
		IPeripheralInternal door = PeripheralFactory.getInstance().construct(new IPeripheralInternal.ConstructionParameters(
				"door-1", IPeripheral.Connectivity.BLE, PeripheralType.MOTION_TAG), PeripheralType.MOTION_TAG.getIdentifier(), home);
		// Reporting the MAGNET feature gives the peripheral the magnetic switch feature that the
		// next line reads.
		door.updateFrom(PbPeripheral.newBuilder().setUid("door-1").addFeature(PbPeripheral.PbPeripheralFeature.MAGNET).build());
		IMagneticSwitchFeature magnet = (IMagneticSwitchFeature) door.getFeature(FeatureType.MAGNETICSWITCH);

		// Samples sit at +9, +3, -6, +1, -3 and +2 seconds from this frame start, stored out of
		// order.
		long from = 1_700_000_000_000L;
		List<DataPoint> stored = Arrays.asList(new DataPoint(from + 9000, 1), new DataPoint(from + 3000, 1),
				new DataPoint(from - 6000, 1), new DataPoint(from + 1000, 1), new DataPoint(from - 3000, 0),
				new DataPoint(from + 2000, 0));
		home.getCacheDb().getExecutor().submit(() -> CacheDb.VALUES_RAW.insert((IFeatureInternal) magnet, stored)).get(10, TimeUnit.SECONDS);

		DataSource chart = magnet.createDataSource();
		// The 5 s frame runs from from to from+5000. The samples at +1, +2 and +3 s fall inside
		// and +9 s is dropped. Of the two earlier ones only -3 s, value 0, is kept as the state
		// the frame began in, giving the four points checked below.
		chart.requestTimeFrame(from, 5, TimeUnit.SECONDS, 100);
		long end = System.currentTimeMillis() + 10000;
		// Advances the main looper and sleeps in turns until points arrive or 10 s of wall time
		// pass.
		while (chart.getPoints().isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}

		List<DataPoint> points = chart.getPoints();
		assertEquals(4, points.size());
		long[] times = { from - 3000, from + 1000, from + 2000, from + 3000 };
		float[] values = { 0, 1, 0, 1 };
		for (int i = 0; i < times.length; i++) {
			assertEquals(times[i], points.get(i).getTime());
			assertEquals(values[i], points.get(i).getValue(), 0f);
		}
		// the table's own series runs newest first, the state before the frame last
		List<DataPoint> series = home.getCacheDb().getExecutor().submit(() -> CacheDb.VALUES_RAW.query(magnet,
				new IDataQuery.DataQueryParameters(from, from + 5000, 100, IDataQuery.DataQuerySubtype.RAW, (source, results) -> { }, null, true))).get(10, TimeUnit.SECONDS);
		// The same four samples: +3, +2 and +1 s inside the frame, then -3 s as the state before
		// it.
		assertEquals(Arrays.asList(from + 3000, from + 2000, from + 1000, from - 3000), series.stream().map(DataPoint::getTime).collect(Collectors.toList()));
		// Releases the home and its cache database.
		home.onDestroy();
	}
}
