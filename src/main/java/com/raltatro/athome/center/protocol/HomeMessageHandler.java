/*
 * Keeps one HomeMessage object per message type in a static map, feeds replies from the selected
 * home into those objects, and passes changes to per-type listeners. Battery, power and Bluetooth
 * entries are added when the class loads. Logs, firmware and token entries are added at each
 * connection, according to the home's activated features. On connection every entry may add a
 * request to a single get query. On disconnection each entry resets and the logs entry is dropped.
 * The request methods look up the entry for a type and send the get or set query it builds.
 */
package com.raltatro.athome.center.protocol;

import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.protocol.Home.ConnectionState;
import com.raltatro.athome.center.protocol.Home.HomeStateEvent;
import com.raltatro.athome.center.utils.AlphaMode;
import com.raltatro.athome.lib.protocol.AppProtocol.PbFileQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHomeMessage;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;
import com.raltatro.athome.lib.protocol.FeatureActivation;
import com.raltatro.athome.lib.protocol.HomeMessageType;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

public class HomeMessageHandler
{
	private static final String TAG = "HomeMessageHandler";
	private static final boolean DBG = false;

	private static HomeMessageHandler mHomeMessageHandlerSingleton = null;

	/**
	 * Shared by every instance and keyed by type, so there is at most one entry per type, and
	 * registering another of the same type replaces the old one. Connection, disconnection and
	 * reply handling all lock on this map.
	 */
	private static EnumMap<HomeMessageType,HomeMessage> sHomeMessagesMap = new EnumMap<HomeMessageType,HomeMessage>(HomeMessageType.class);
	static {
		// Runs once at class load, so the gateway-hardware flag is read only then. The Bluetooth
		// entry is always added because its check returns true.
		if (isGatewayHardwareNotificationEnabled()) {
			registerMessageHandler(new HomeMessageBattery());
			registerMessageHandler(new HomeMessagePower());
		}
		if (isRemoteBluetoothToggleEnabled()) {
			registerMessageHandler(new HomeMessageBluetooth());
		}
	}

	/**
	 * Synchronized so concurrent first calls cannot build two instances, since each instance
	 * registers itself with the event bus and the query router.
	 */
	public static synchronized HomeMessageHandler getInstance() {
		if (mHomeMessageHandlerSingleton == null) {
			mHomeMessageHandlerSingleton = new HomeMessageHandler();
		}
		return mHomeMessageHandlerSingleton;
	}

	public interface HomeMessageListener {
		void onMsgReceived(HomeMessage msg);
	}

	/**
	 * Per-type listener lists, created on first registration. The map also serves as the lock for
	 * adding, removing and notifying listeners.
	 */
	private EnumMap<HomeMessageType,List<HomeMessageListener>> mHomeMessageListeners = new EnumMap<HomeMessageType,List<HomeMessageListener>>(HomeMessageType.class);

	public HomeMessageHandler() {

		GlobalEventBus.register(this);

		// mHomeQueryHandler is a field initializer, which Java runs before this constructor body,
		// so it is already set when passed here.
		HomeManager.getInstance().getQueryRouter().registerForAllWithField(mHomeQueryHandler, QueryRouter.Field.HOME_MESSAGE);
	}

	/**
	 * If an entry for the type already exists, the new listener is called at once with it, so it
	 * sees current values without waiting for a reply. That callback runs while the listener lock
	 * is held.
	 */
	public void registerMessageListener(HomeMessageType type, HomeMessageListener listener) {
		synchronized(mHomeMessageListeners) {
			List<HomeMessageListener> listeners = mHomeMessageListeners.get(type);
			if (listeners == null) {
				listeners = new ArrayList<HomeMessageListener>();
				mHomeMessageListeners.put(type, listeners);
			}
			// A listener already in the list is neither added again nor called back.
			if (!listeners.contains(listener)) {
				HomeMessage msg = sHomeMessagesMap.get(type);
				listeners.add(listener);
				if (msg != null) {
					listener.onMsgReceived(msg);
				}
			}
		}
	}

	public void unregisterMessageListener(HomeMessageType type, HomeMessageListener listener) {
		synchronized(mHomeMessageListeners) {
			List<HomeMessageListener> listeners = mHomeMessageListeners.get(type);
			if (listeners != null) {
				listeners.remove(listener);
			}
		}
	}

	/**
	 * Called by the reply handler while it holds the message-map lock, so listeners run under both
	 * locks, in registration order.
	 */
	private void notifyListeners(HomeMessageType type, HomeMessage msg) {
		synchronized(mHomeMessageListeners) {
			List<HomeMessageListener> listeners = mHomeMessageListeners.get(type);
			if (listeners != null) {
				for (HomeMessageListener cb:listeners) {
					cb.onMsgReceived(msg);
				}
			}
		}
	}

	@Subscribe
	public void onHomeStateEvent(HomeStateEvent event) {
		// Only events whose home is the very object currently selected are handled, since the
		// comparison is by reference.
		Home newHome = HomeManager.getInstance().getSelectedHome();
		// check if the event concerns the selected home
		if (event.getHome() == newHome) {
			ConnectionState state = event.state();
			if (state == ConnectionState.STATE_PAIRED) {
				// disconnected
				onHomeDisconnected();
			} else if (state == ConnectionState.STATE_CONNECTED) {
				onHomeConnected(newHome);
			}
		}
	}

	/**
	 * Lets each entry clear its remote values, then removes the logs entry so the next connection
	 * re-adds it only if the feature is still active. Firmware and token entries stay until a
	 * later connection replaces them.
	 */
	private void onHomeDisconnected() {
		synchronized(sHomeMessagesMap) {
			for (HomeMessageType type:sHomeMessagesMap.keySet()) {
				HomeMessage homeMsg = sHomeMessagesMap.get(type);
				homeMsg.onHomeDisconnected();
			}
			unregisterMessageHandler(HomeMessageType.HOME_MSG_GENERATE_LOGS);
		}
	}

	/**
	 * Feature-dependent entries are registered first so they take part in the request below. Each
	 * entry gets its own builder and adds a message only when addUpdate returns true. Everything
	 * collected goes out in one get query after the lock is released, and nothing is sent when no
	 * entry asks.
	 */
	private void onHomeConnected(Home home) {
		List<PbHomeMessage> msgList = new ArrayList<PbHomeMessage>();
		synchronized(sHomeMessagesMap) {
			if (isGenerateLogsEnabled()) {
				registerMessageHandler(new HomeMessageLogs());
			}
			if (isRemoteFwUpdateEnabled()) {
				registerMessageHandler(new HomeMessageFwUpdate());
			}
			if (isLaposteTokenEnabled()) {
				registerMessageHandler(new HomeMessageLaposte());
			}

			for (HomeMessageType type:sHomeMessagesMap.keySet()) {
				PbHomeMessage.Builder msgBuilder = PbHomeMessage.newBuilder();
				HomeMessage homeMsg = sHomeMessagesMap.get(type);
				if (homeMsg.addUpdate(msgBuilder)) {
					msgList.add(msgBuilder.build());
				}
			}
		}
		if (!msgList.isEmpty()) {
			home.send(Queries.newGetQueryMessages(msgList));
		}
	}

	/**
	 * Like every request method below, this does nothing unless a home is selected and connected
	 * and the expected entry is registered. The entry's earlier status is cleared before the set
	 * query is sent.
	 */
	public void requestToggleBluetooth() {
		Home selectedHome = HomeManager.getInstance().getSelectedHome();
		if (selectedHome != null && selectedHome.state() == ConnectionState.STATE_CONNECTED) {
			HomeMessage homeMsg = sHomeMessagesMap.get(HomeMessageType.HOME_MSG_REBOOT_BLUETOOTH);
			if (homeMsg != null && homeMsg instanceof HomeMessageBluetooth) {
				HomeMessageBluetooth homeMsgBt = (HomeMessageBluetooth)homeMsg;
				homeMsgBt.resetStatus();
				selectedHome.send(Queries.newSetQuery(homeMsgBt.getRequestToggleBluetooth()));
			}
		}
	}

	/**
	 * Sends selector 6 as a get query. A completed reply fills the logs entry's send-to, subject
	 * and body.
	 */
	public void requestDefaultParams() {
		Home selectedHome = HomeManager.getInstance().getSelectedHome();
		if (selectedHome != null && selectedHome.state() == ConnectionState.STATE_CONNECTED) {
			HomeMessage homeMsg = sHomeMessagesMap.get(HomeMessageType.HOME_MSG_GENERATE_LOGS);
			if (homeMsg != null && homeMsg instanceof HomeMessageLogs) {
				HomeMessageLogs homeMsgLogs = (HomeMessageLogs)homeMsg;
				homeMsgLogs.resetStatus();
				selectedHome.send(Queries.newGetQuery(homeMsgLogs.getRequestDefaultParams()));
			}
		}
	}

	/**
	 * Sends selector 1 with the three strings as a set query. A failed reply can later carry a
	 * result code in the logs entry.
	 */
	public void requestGenerateLogs(String sendto, String subject, String body) {
		Home selectedHome = HomeManager.getInstance().getSelectedHome();
		if (selectedHome != null && selectedHome.state() == ConnectionState.STATE_CONNECTED) {
			HomeMessage homeMsg = sHomeMessagesMap.get(HomeMessageType.HOME_MSG_GENERATE_LOGS);
			if (homeMsg != null && homeMsg instanceof HomeMessageLogs) {
				HomeMessageLogs homeMsgLogs = (HomeMessageLogs)homeMsg;
				homeMsgLogs.resetStatus();
				selectedHome.send(Queries.newSetQuery(homeMsgLogs.getRequestGenerateLogs(sendto, subject, body)));
			}
		}
	}

	/**
	 * The three firmware methods each send one of the entry's commands as a set query, with no
	 * status reset.
	 */
	public void requestFwUpdateCheck() {
		Home selectedHome = HomeManager.getInstance().getSelectedHome();
		if (selectedHome != null && selectedHome.state() == ConnectionState.STATE_CONNECTED) {
			HomeMessage homeMsg = sHomeMessagesMap.get(HomeMessageType.HOME_MSG_FW_UPDATE);
			if (homeMsg != null && homeMsg instanceof HomeMessageFwUpdate) {
				HomeMessageFwUpdate homeMsgFwUpdate = (HomeMessageFwUpdate)homeMsg;
				selectedHome.send(Queries.newSetQuery(homeMsgFwUpdate.getFwCheckCmd()));
			}
		}
	}

	public void requestFwUpdateDownload() {
		Home selectedHome = HomeManager.getInstance().getSelectedHome();
		if (selectedHome != null && selectedHome.state() == ConnectionState.STATE_CONNECTED) {
			HomeMessage homeMsg = sHomeMessagesMap.get(HomeMessageType.HOME_MSG_FW_UPDATE);
			if (homeMsg != null && homeMsg instanceof HomeMessageFwUpdate) {
				HomeMessageFwUpdate homeMsgFwUpdate = (HomeMessageFwUpdate)homeMsg;
				selectedHome.send(Queries.newSetQuery(homeMsgFwUpdate.getFwDownloadCmd()));
			}
		}
	}

	public void requestFwUpdateApply() {
		Home selectedHome = HomeManager.getInstance().getSelectedHome();
		if (selectedHome != null && selectedHome.state() == ConnectionState.STATE_CONNECTED) {
			HomeMessage homeMsg = sHomeMessagesMap.get(HomeMessageType.HOME_MSG_FW_UPDATE);
			if (homeMsg != null && homeMsg instanceof HomeMessageFwUpdate) {
				HomeMessageFwUpdate homeMsgFwUpdate = (HomeMessageFwUpdate)homeMsg;
				selectedHome.send(Queries.newSetQuery(homeMsgFwUpdate.getFwApplyCmd()));
			}
		}
	}

	/**
	 * The set methods change the power and battery-low preferences, and the get methods below ask
	 * for them. All need entries that exist only when the gateway-hardware flag was on at class
	 * load.
	 */
	public void requestSetPowerDetectionPref(boolean enabled) {
		Home selectedHome = HomeManager.getInstance().getSelectedHome();
		if (selectedHome != null && selectedHome.state() == ConnectionState.STATE_CONNECTED) {
			HomeMessage homeMsg = sHomeMessagesMap.get(HomeMessageType.HOME_MSG_POWER_PREF);
			if (homeMsg != null && homeMsg instanceof HomeMessagePower) {
				HomeMessagePower homeMsgPower = (HomeMessagePower)homeMsg;
				selectedHome.send(Queries.newSetQuery(homeMsgPower.getPowerDetectionCmd(enabled)));
			}
		}
	}

	public void requestSetBatteryLowPref(boolean enabled) {
		Home selectedHome = HomeManager.getInstance().getSelectedHome();
		if (selectedHome != null && selectedHome.state() == ConnectionState.STATE_CONNECTED) {
			HomeMessage homeMsg = sHomeMessagesMap.get(HomeMessageType.HOME_MSG_BATTERY_LOW_PREF);
			if (homeMsg != null && homeMsg instanceof HomeMessageBattery) {
				HomeMessageBattery homeMsgBattery = (HomeMessageBattery)homeMsg;
				selectedHome.send(Queries.newSetQuery(homeMsgBattery.getBatteryLowCmd(enabled)));
			}
		}
	}

	public void requestGetPowerDetectionPref() {
		Home selectedHome = HomeManager.getInstance().getSelectedHome();
		if (selectedHome != null && selectedHome.state() == ConnectionState.STATE_CONNECTED) {
			HomeMessage homeMsg = sHomeMessagesMap.get(HomeMessageType.HOME_MSG_POWER_PREF);
			if (homeMsg != null && homeMsg instanceof HomeMessagePower) {
				HomeMessagePower homeMsgPower = (HomeMessagePower)homeMsg;
				selectedHome.send(Queries.newGetQuery(homeMsgPower.getPowerDetectionReq()));
			}
		}
	}

	public void requestGetBatteryLowPref() {
		Home selectedHome = HomeManager.getInstance().getSelectedHome();
		if (selectedHome != null && selectedHome.state() == ConnectionState.STATE_CONNECTED) {
			HomeMessage homeMsg = sHomeMessagesMap.get(HomeMessageType.HOME_MSG_BATTERY_LOW_PREF);
			if (homeMsg != null && homeMsg instanceof HomeMessageBattery) {
				HomeMessageBattery homeMsgBattery = (HomeMessageBattery)homeMsg;
				selectedHome.send(Queries.newGetQuery(homeMsgBattery.getBatteryLowReq()));
			}
		}
	}

	/**
	 * Returns null when the token feature was not active at connection, or after the entry was
	 * never registered.
	 */
	public HomeMessage getLastLapoteTokenMessage() {
		synchronized(sHomeMessagesMap) {
			return sHomeMessagesMap.get(HomeMessageType.HOME_MSG_LAPOSTE_TOKEN);
		}
	}

	private final QueryHandler mHomeQueryHandler = new QueryHandler() {

		// Returns true whenever the query holds at least one home message, even if none matched an
		// entry. Unmapped types fall back to HOME_MSG_UNKNOWN, types without an entry are skipped,
		// and listeners hear only of changes that updateFrom reports.
		@Override
		public boolean handleQuery(HomeConnection connection, int connectionId, PbQuery message) {
			boolean result;

			if (message.getHomeMessageCount() > 0) {
				List<PbHomeMessage> msgList = message.getHomeMessageList();

				synchronized(sHomeMessagesMap) {
					for (PbHomeMessage msg:msgList) {
						HomeMessageType type = HomeMessageType.fromPbHomeMessageType(msg.getType(), HomeMessageType.HOME_MSG_UNKNOWN);
						HomeMessage homeMsg = sHomeMessagesMap.get(type);
						if (homeMsg != null && homeMsg.updateFrom(msg)) {
							notifyListeners(type, homeMsg);
						}
					}
				}
				result = true;
			} else {
				result = false;
			}

			return result;
		}

		// File queries are always declined.
		@Override
		public boolean handleQuery(HomeConnection connection, int connectionId,
				PbFileQuery message) {
			boolean result = false;

			return result;
		}

	};

	/**
	 * These feature checks read whichever home is selected at call time and give false when none
	 * is.
	 */
	public static boolean isGenerateLogsEnabled() {
		Home selectedHome = HomeManager.getInstance().getSelectedHome();
		return selectedHome != null ? selectedHome.isFeatureActivated(FeatureActivation.FA_GENERATE_LOGS) : false;
	}

	public static boolean isRemoteFwUpdateEnabled() {
		Home selectedHome = HomeManager.getInstance().getSelectedHome();
		return selectedHome != null ? selectedHome.isFeatureActivated(FeatureActivation.FA_ARUM) : false;
	}

	public static boolean isLaposteTokenEnabled() {
		Home selectedHome = HomeManager.getInstance().getSelectedHome();
		return selectedHome != null ? selectedHome.isFeatureActivated(FeatureActivation.FA_LAPOSTE) : false;
	}

	public static boolean isRemoteBluetoothToggleEnabled() {
		return true;
	}

	public static boolean isGatewayHardwareNotificationEnabled() {
		return AlphaMode.isGatewayHardwareNotificationEnabled();
	}

	/**
	 * Not synchronized itself. The connection path holds the map lock when calling it.
	 */
	private static void registerMessageHandler(HomeMessage msg) {
		sHomeMessagesMap.put(msg.getType(), msg);
	}

	private static void unregisterMessageHandler(HomeMessageType type) {
		sHomeMessagesMap.remove(type);
	}
}
