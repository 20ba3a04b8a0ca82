/*
 * A lazily created singleton that turns peripheral notifications from the query router into
 * java.util.Observable events. It registers itself with the router for queries carrying a
 * peripheral field only when the first observer is added. It unregisters when the last observer is
 * removed or when all observers are deleted. For each notified peripheral whose status is
 * unpaired-from-device and that has both a type and a name, observers receive a PeripheralInfo.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.protocol.HomeConnection;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.QueryHandler;
import com.raltatro.athome.center.protocol.QueryRouter;
import com.raltatro.athome.center.utils.Logger;
import com.raltatro.athome.lib.protocol.AppProtocol.PbFileQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral.PbPeripheralStatus;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery.PbQueryType;

import java.util.Observable;
import java.util.Observer;

/**
 * Observe this to be notified when a peripheral was unpaired from the device.
 */
public class UnpairedFromDeviceObservable extends Observable implements QueryHandler{

	private static final Logger LOG = Logger.getInstance("UnpairedFromDeviceObservable");

	/**
	 * Created on the first getInstance call. The observer methods pass this shared instance to the
	 * query router, which is possible because the private constructor leaves getInstance as the
	 * only way to create one.
	 */
	private static UnpairedFromDeviceObservable INSTANCE;

	private UnpairedFromDeviceObservable(){}

	public static UnpairedFromDeviceObservable getInstance(){
		if(INSTANCE == null){
			INSTANCE = new UnpairedFromDeviceObservable();
		}
		return INSTANCE;
	}

	@Override
	public boolean handleQuery(HomeConnection connection, int connectionId,
			PbQuery message) {
		if (message.getType() == PbQueryType.NOTIFY) {
			// the message is a notification: iterate through peripherals
			for (PbPeripheral p : message.getPeripheralList()) {
				// Each check is needed, and entries lacking a type or a name are skipped. A
				// notification listing several matching peripherals therefore produces one
				// observer call per matching entry.
				if (p.hasStatus() && p.getStatus() == PbPeripheralStatus.UNPAIRED_FROM_DEVICE && p.hasType() && p.hasName()) {

					PeripheralType type = PeripheralType.getTypeByIdentifier(p.getType());
					PeripheralInfo peripheralInfo = new PeripheralInfo(type, p.getName());

					// Notify observers
					setChanged();
					notifyObservers(peripheralInfo);

					LOG.d("Notify observers :  type = " + p.getType()
							+ " name = " + p.getName());
				}
			}
		}

		// Returns false in every case, including after observers were notified.
		return false;
	}

	@Override
	public boolean handleQuery(HomeConnection connection, int connectionId,
			PbFileQuery message) {
		return false;
	}

	@Override
	public synchronized void addObserver(Observer objectObserver){
		// The count is read before super.addObserver, so registration happens only on the step
		// from zero observers to one.
		if(this.countObservers() == 0){
			HomeManager.getInstance().getQueryRouter().registerForAllWithField(INSTANCE, QueryRouter.Field.PERIPHERAL);
			LOG.d("Observers count is no more 0, register in query router");
		}
		super.addObserver(objectObserver);
	}

	@Override
	public synchronized void deleteObserver(Observer o) {
		super.deleteObserver(o);
		// Unregisters only once the count has dropped to zero.
		if(countObservers() == 0){
			HomeManager.getInstance().getQueryRouter().unregister(INSTANCE);
			LOG.d("Observers count is 0, unregister from query router");
		}
	}

	@Override
	public synchronized void deleteObservers() {
		super.deleteObservers();
		// Unregisters unconditionally, even if there were no observers to delete.
		HomeManager.getInstance().getQueryRouter().unregister(INSTANCE);
		LOG.d("All Observers deleted, unregister from query router");
	}

	/**
	 * A non-static inner class, so each instance keeps a reference to the observable. The type is
	 * resolved from the peripheral's type identifier with PeripheralType.getTypeByIdentifier.
	 */
	public class PeripheralInfo {

		private PeripheralType mType;
		private String mName;

		public PeripheralInfo(PeripheralType type,String name){
			mName = name;
			mType = type;
		}

		public PeripheralType getType(){
			return mType;
		}

		public String getName(){
			return mName;
		}
	}
}
