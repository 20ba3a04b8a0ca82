/*
 * Stand-in for the home gateway program (a separate host that commands the peripherals; not part
 * of the app). This is the home it keeps: one PbQuery read in text format from a small data file
 * (home.textproto), held as one list per PbQuery field. GET queries are answered from it, SET and
 * NOTIFY queries are applied to it, and every answer is built from the home as the app last left
 * it. A negative "time" in the data file is read as milliseconds before the stand-in started.
 * What the gateway does itself is played from it too: the RF peripheral a wizard describes, a
 * Foscam camera's log-in, a firmware update step by step.
 */
package com.raltatro.athome.gateway;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor.JavaType;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.raltatro.athome.lib.protocol.AppProtocol.PbAvatarLocation;
import com.raltatro.athome.lib.protocol.AppProtocol.PbBattery.PbBatteryData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbCameraSettings;
import com.raltatro.athome.lib.protocol.AppProtocol.PbDataLimit;
import com.raltatro.athome.lib.protocol.AppProtocol.PbFoscam;
import com.raltatro.athome.lib.protocol.AppProtocol.PbFoscam.PbFoscamRequest;
import com.raltatro.athome.lib.protocol.AppProtocol.PbFoscam.PbFoscamRequestType;
import com.raltatro.athome.lib.protocol.AppProtocol.PbFwUpdate;
import com.raltatro.athome.lib.protocol.AppProtocol.PbFwUpdate.PbFwUpdateRequest;
import com.raltatro.athome.lib.protocol.AppProtocol.PbFwUpdate.PbFwUpdateType;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHardwareStatus;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHardwareStatus.PbHardwareStatusErrorType;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHello;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHomeAttributes;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHomeMessage;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHomeRequestStatus;
import com.raltatro.athome.lib.protocol.AppProtocol.PbNotification;
import com.raltatro.athome.lib.protocol.AppProtocol.PbNotificationHistory;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral.PbConnectivityType;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral.PbPeripheralFeature;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral.PbPeripheralStatus;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheralRequest;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheralRequest.PbPeripheralRequestData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheralRequestStatus;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheralScan;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheralUpdateList;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery.PbQueryType;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRemoteAttributes;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRemotePushId;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRemoteUnpair;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRf433Config;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRf433Config.PbRf433Type;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRf433EmitterConfig;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRf433EmitterConfig.PbRf433EmitterType;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRf433Replay;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRf433Replay.PbRf433ReplayRequest;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRf433Replay.PbRf433ReplayType;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRfy;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRfy.PbRfyRequest;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRfy.PbRfyType;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRfyConfig;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRfyConfig.PbRfyDeviceType;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRule;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRulePeripheralLink;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

class GatewayHome {

	static final String VERSION = "3.1";
	static final String MIN_VERSION = "2.4";
	/** Fields that identify an element of a list, tried in this order. */
	private static final String[] KEYS = {"uid", "uuid", "id", "group", "type"};
	/** The battery level (percent) under which a peripheral refuses a firmware update. */
	private static final int MIN_UPDATE_BATTERY = 20;
	/** How much a firmware update progresses (percent) at each step. */
	private static final int UPDATE_STEP = 25;

	private final Map<FieldDescriptor, List<Message>> mStore = new LinkedHashMap<>();
	/** Ids of the queries the gateway starts itself; negative, so they never match an app query. */
	private final AtomicInteger mNotifyId = new AtomicInteger();

	GatewayHome(InputStream data) throws IOException {
		PbQuery.Builder home = PbQuery.newBuilder();
		TextFormat.merge(new InputStreamReader(data, StandardCharsets.UTF_8), home);
		long now = System.currentTimeMillis();
		for (Map.Entry<FieldDescriptor, Object> e : home.getAllFields().entrySet()) {
			if (e.getKey().getJavaType() == JavaType.MESSAGE) {
				for (Object o : asList(e.getKey(), e.getValue())) {
					store(e.getKey()).add(relative((Message) o, now));
				}
			}
		}
	}

	/**
	 * Applies or answers one query. Returns the reply to its sender (null for a NOTIFY) and the
	 * NOTIFY for every connection, the sender included (null when nothing changed). local: the
	 * sender is the app on the gateway's own tablet.
	 */
	synchronized PbQuery[] handle(PbQuery query, String sender, boolean local) {
		PbQuery.Builder reply = PbQuery.newBuilder().setId(query.getId()).setType(PbQueryType.RESULT);
		PbQuery.Builder notify = newNotify();
		boolean get = query.getType() == PbQueryType.GET;
		PbPeripheralUpdateList updates = updateList();
		for (Map.Entry<FieldDescriptor, Object> e : query.getAllFields().entrySet()) {
			FieldDescriptor f = e.getKey();
			if (f.getJavaType() != JavaType.MESSAGE) continue;
			for (Object o : asList(f, e.getValue())) {
				Message r = (Message) o;
				if (r instanceof PbHello) {
					// the app becomes one of the home's remote devices
					PbHello h = (PbHello) r;
					set(fieldOf(PbRemoteAttributes.getDescriptor()), PbRemoteAttributes.newBuilder().setUuid(h.getId())
							.setName(h.getClient()).setIsConnected(true).setPermissions(true).setIsLocalOnGateway(local).build());
					reply.setHello(hello());
				} else if (r instanceof PbAvatarLocation) {
					// the sender's avatar location belongs to its remote device
					FieldDescriptor remotes = fieldOf(PbRemoteAttributes.getDescriptor());
					put(notify, remotes, set(remotes, PbRemoteAttributes.newBuilder().setUuid(sender).setLocation((PbAvatarLocation) r).build()));
				} else if (r instanceof PbRemoteUnpair) {
					// the remote device is revoked: the gateway forgets it
					String uuid = ((PbRemoteUnpair) r).getUuid();
					for (Iterator<Message> it = store(fieldOf(PbRemoteAttributes.getDescriptor())).iterator(); it.hasNext();) {
						if (uuid.equals(((PbRemoteAttributes) it.next()).getUuid())) it.remove();
					}
					put(reply, f, r);
					put(notify, f, r);
				} else if (r instanceof PbRf433Config || r instanceof PbRfyConfig
						|| (r instanceof PbRf433EmitterConfig && ((PbRf433EmitterConfig) r).getListenRx())) {
					// the add-accessory wizard describes an RF peripheral, or the gateway listens and
					// hears an emitter: the gateway makes it, new
					FieldDescriptor peripherals = fieldOf(PbPeripheral.getDescriptor());
					PbPeripheral p = rfPeripheral(r);
					store(peripherals).add(p);
					put(reply, f, r);
					put(notify, peripherals, p);
				} else if (get) {
					for (Message m : get(f, r)) put(reply, f, m);
				} else {
					Message m = set(f, r);
					if (m != null) {
						put(reply, f, m);
						put(notify, f, m);
					}
				}
			}
		}
		noteUpdateList(notify, updates);
		return new PbQuery[] {
				query.getType() == PbQueryType.NOTIFY ? null : reply.build(),
				notify.getAllFields().size() > 2 ? notify.build() : null};
	}

	synchronized PbHello hello() {
		PbHello stored = (PbHello) first(PbHello.getDescriptor());
		PbHello.Builder hello = stored != null ? stored.toBuilder() : PbHello.newBuilder();
		if (!hello.hasId()) hello.setId(UUID.nameUUIDFromBytes(hello.toString().getBytes()).toString());
		hello.setClient("gateway").setVersion(VERSION).setMinVersion(MIN_VERSION);
		PbHomeAttributes attributes = (PbHomeAttributes) first(PbHomeAttributes.getDescriptor());
		if (attributes != null && attributes.hasName()) hello.setName(attributes.getName());
		PbRemotePushId pushId = (PbRemotePushId) first(PbRemotePushId.getDescriptor());
		if (pushId != null) hello.setKnownPushId(pushId.getId());
		return hello.build();
	}

	/** Whether the home names that file: a picture's or video's fileName, a user's pictureFileName. */
	synchronized boolean namesFile(String name) {
		for (List<Message> list : mStore.values()) {
			for (Message m : list) {
				if (namesFile(m, name)) return true;
			}
		}
		return false;
	}

	/** The app with this id went away: its remote device is no longer connected. */
	synchronized PbQuery disconnected(String appId) {
		FieldDescriptor remotes = fieldOf(PbRemoteAttributes.getDescriptor());
		PbQuery.Builder notify = newNotify();
		put(notify, remotes, set(remotes, PbRemoteAttributes.newBuilder().setUuid(appId).setIsConnected(false).build()));
		return notify.build();
	}

	/**
	 * The notifications waiting for the app, sent to it once it is connected; null if none. The
	 * gateway keeps each notification it sends in its history, once, at its time (its cloud
	 * notification's, which the app shows, when it has no other).
	 */
	synchronized PbQuery pendingNotifications() {
		PbQuery.Builder notify = newNotify();
		List<Message> history = store(fieldOf(PbNotificationHistory.getDescriptor()));
		if (history.isEmpty()) history.add(PbNotificationHistory.getDefaultInstance());
		for (Message m : store(fieldOf(PbNotification.getDescriptor()))) {
			put(notify, fieldOf(PbNotification.getDescriptor()), m);
			PbNotification n = (PbNotification) m;
			if (!mentions(history.get(0), n.getId())) {
				history.set(0, ((PbNotificationHistory) history.get(0)).toBuilder()
						.addHistory(n.hasTime() ? n : n.toBuilder().setTime(n.getCloudNotification().getTime()).build()).build());
			}
		}
		return notify.getAllFields().size() > 2 ? notify.build() : null;
	}

	/** Ends a scan: the scan state goes off and the peripherals not paired yet are reported. */
	synchronized PbQuery endScan() {
		PbQuery.Builder notify = newNotify();
		for (Map.Entry<FieldDescriptor, List<Message>> e : mStore.entrySet()) {
			List<Message> list = e.getValue();
			for (int i = 0; i < list.size(); i++) {
				Message m = list.get(i);
				if (m instanceof PbPeripheralScan) {
					list.set(i, ((PbPeripheralScan) m).toBuilder().setScanning(false).build());
					put(notify, e.getKey(), list.get(i));
				} else if (m instanceof PbPeripheral && ((PbPeripheral) m).getStatus() == PbPeripheralStatus.NEW) {
					put(notify, e.getKey(), trim(m, m.getDefaultInstanceForType()));
				}
			}
		}
		return notify.build();
	}

	private PbQuery.Builder newNotify() {
		return PbQuery.newBuilder().setId(mNotifyId.decrementAndGet()).setType(PbQueryType.NOTIFY);
	}

	private List<Message> get(FieldDescriptor f, Message r) {
		List<Message> out = new ArrayList<>();
		if (r instanceof PbRule && ((PbRule) r).hasPeripheralLink()) {
			String uid = ((PbRule) r).getPeripheralLink().getPeripheralUid();
			PbRulePeripheralLink.Builder link = PbRulePeripheralLink.newBuilder().setPeripheralUid(uid);
			for (Message rule : store(f)) {
				if (mentions(rule, uid)) link.addRuleId(((PbRule) rule).getId());
			}
			out.add(PbRule.newBuilder().setPeripheralLink(link).build());
			return out;
		}
		for (Message s : store(f)) {
			if (matches(s, r)) out.add(trim(s, r));
		}
		return out;
	}

	/** Applies a SET or NOTIFY element; returns what changed, to be reported, or null. */
	private Message set(FieldDescriptor f, Message r) {
		List<Message> list = store(f);
		if (r instanceof PbPeripheralScan) {
			list.clear();
			list.add(r);
			return r;
		}
		FieldDescriptor key = null;
		for (String name : KEYS) {
			key = r.getDescriptorForType().findFieldByName(name);
			if (key != null) break;
		}
		int index = -1;
		if (!f.isRepeated()) {
			index = list.isEmpty() ? -1 : 0;
		} else if (key != null && r.hasField(key)) {
			for (int i = 0; i < list.size() && index < 0; i++) {
				if (r.getField(key).equals(list.get(i).getField(key))) index = i;
			}
		}
		if (isRemoval(r)) {
			if (index >= 0) list.remove(index);
			return r;
		}
		Message old = index >= 0 ? list.get(index) : null;
		Message m;
		if (r instanceof PbRule) {
			PbRule rule = (PbRule) r;
			PbRule.Builder b = rule.toBuilder().clearHistory();
			if (!b.hasId()) b.setId(nextId(list, key));
			if (old != null) b.addAllHistory(((PbRule) old).getHistoryList());
			if (rule.hasManualTrigger()) {
				b.addHistory(PbRule.PbRuleHistory.newBuilder().setTime(System.currentTimeMillis()).setRunning(!rule.getDisabled()));
			}
			m = b.build();
		} else if (r instanceof PbPeripheral) {
			if (old == null) return null;
			for (PbRf433ReplayRequest q : ((PbPeripheral) r).getRf433Replay().getRf433ReplayRequestList()) {
				list.set(index, replay((PbPeripheral) old, q));
				return trim(list.get(index), PbPeripheral.getDefaultInstance());
			}
			for (PbFoscamRequest q : ((PbPeripheral) r).getFoscam().getFoscamRequestList()) {
				if (q.getType() == PbFoscamRequestType.REQ_FOSCAM_SETUP_ADMIN_CREDENTIALS) return logIn((PbPeripheral) old, q);
			}
			for (PbFwUpdateRequest q : ((PbPeripheral) r).getFwUpdate().getFwUpdateRequestList()) {
				if (q.getType() == PbFwUpdateType.REQ_FW_UPDATE_ALLOW) {
					list.set(index, allowUpdate((PbPeripheral) old));
					return trim(list.get(index), PbPeripheral.getDefaultInstance());
				}
			}
			PbPeripheral p = (PbPeripheral) merge(old, r);
			if (((PbPeripheral) r).hasStatus()) {
				if (p.getStatus() == PbPeripheralStatus.PAIRING) {
					p = p.toBuilder().setStatus(PbPeripheralStatus.ONLINE).build();
				} else if (p.getStatus() == PbPeripheralStatus.UNKNOWN) {
					// unpaired: the gateway forgets the peripheral
					list.remove(index);
					return PbPeripheral.newBuilder().setUid(p.getUid()).setStatus(PbPeripheralStatus.UNKNOWN).build();
				}
			}
			m = p;
		} else {
			m = merge(old != null ? old : r.getDefaultInstanceForType(), r);
			if (key != null && !m.hasField(key) && f.isRepeated()) {
				m = m.toBuilder().setField(key, key.getJavaType() == JavaType.STRING
						? UUID.randomUUID().toString() : nextId(list, key)).build();
			}
			if (m instanceof PbHomeMessage) {
				m = ((PbHomeMessage) m).toBuilder().setStatus(PbHomeRequestStatus.REQ_HOME_REQ_COMPLETED).build();
			}
		}
		if (index >= 0) {
			list.set(index, m);
		} else {
			list.add(m);
		}
		return trim(m, m.getDefaultInstanceForType());
	}

	/**
	 * The peripheral that an RF433 or RFY config describes, with its buttons or commands, or the
	 * emitter of the listened type that the gateway hears: new.
	 */
	private static PbPeripheral rfPeripheral(Message config) {
		PbPeripheral.Builder p = PbPeripheral.newBuilder().setUid(UUID.randomUUID().toString())
				.setConnectivity(PbConnectivityType.RF433).setStatus(PbPeripheralStatus.NEW);
		if (config instanceof PbRf433EmitterConfig) {
			PbRf433EmitterConfig c = (PbRf433EmitterConfig) config;
			return p.setName(c.getName()).setType(c.getType() == PbRf433EmitterType.RF433_EMITTER_REMOTE ? "Rf433BlyssRemote"
					: c.getType() == PbRf433EmitterType.RF433_EMITTER_PIR ? "Rf433BlyssPresence" : "Rf433BlyssWeather").build();
		}
		PbPeripheralRequest.Builder names = PbPeripheralRequest.newBuilder().setStatus(PbPeripheralRequestStatus.REQ_COMPLETED);
		if (config instanceof PbRf433Config) {
			PbRf433Config c = (PbRf433Config) config;
			for (String button : c.getButtonNameList()) names.addRequestDataBuilder().setStringValue(button);
			return p.setName(c.getName()).setType(c.getType() == PbRf433Type.SHUTTER ? "Rf433Shutter" : "Rf433Plug")
					.addFeature(PbPeripheralFeature.RF433REPLAY).setRf433Replay(PbRf433Replay.newBuilder().addRf433ReplayRequest(
							PbRf433ReplayRequest.newBuilder().setType(PbRf433ReplayType.REQ_RF_433_REPLAY_GET_LIST).setRequest(names))).build();
		}
		PbRfyConfig c = (PbRfyConfig) config;
		for (String cmd : new String[] {c.getCmdOnUp(), c.getCmdOffDown(), c.getCmdProg(), c.getCmdMyDim()}) {
			names.addRequestDataBuilder().setStringValue(cmd);
		}
		return p.setName(c.getName()).setType(c.getType() == PbRfyDeviceType.RFY_SHUTTER ? "RfyShutter" : "RfyPlug")
				.addFeature(PbPeripheralFeature.RFY).setRfy(PbRfy.newBuilder().addRfyRequest(
						PbRfyRequest.newBuilder().setType(PbRfyType.REQ_RFY_GET_DATA).setRequest(names))).build();
	}

	/**
	 * An RF433 peripheral carries out a replay request: the gateway hears the remote's code for the
	 * button (acquire), emits it (send) or keeps the codes learnt, the peripheral then installed
	 * (save). The request is reported completed, in place of the last one of its type; the button
	 * names stay.
	 */
	private static PbPeripheral replay(PbPeripheral p, PbRf433ReplayRequest q) {
		PbRf433Replay.Builder replay = p.getRf433Replay().toBuilder();
		for (int i = replay.getRf433ReplayRequestCount() - 1; i >= 0; i--) {
			if (replay.getRf433ReplayRequest(i).getType() == q.getType()) replay.removeRf433ReplayRequest(i);
		}
		replay.addRf433ReplayRequest(q.toBuilder().setRequest(q.getRequest().toBuilder().setStatus(PbPeripheralRequestStatus.REQ_COMPLETED)));
		PbPeripheral.Builder b = p.toBuilder().setRf433Replay(replay);
		if (q.getType() == PbRf433ReplayType.REQ_RF_433_REPLAY_SAVE) b.setStatus(PbPeripheralStatus.ONLINE);
		return b.build();
	}

	/**
	 * A Foscam camera's answer to the admin credentials the app gives: the camera takes those of
	 * its own (held in its entry of the home's data) and refuses others.
	 */
	private static PbPeripheral logIn(PbPeripheral camera, PbFoscamRequest given) {
		boolean ok = false;
		for (PbFoscamRequest own : camera.getFoscam().getFoscamRequestList()) {
			ok |= own.getType() == given.getType() && own.hasAdminCredentials() && own.getAdminCredentials().equals(given.getAdminCredentials());
		}
		return PbPeripheral.newBuilder().setUid(camera.getUid()).setFoscam(PbFoscam.newBuilder().addFoscamRequest(PbFoscamRequest.newBuilder()
				.setType(given.getType()).setSettings(PbCameraSettings.newBuilder().setAdminAuthStatus(ok))
				.setRequest(PbPeripheralRequest.newBuilder().setStatus(ok ? PbPeripheralRequestStatus.REQ_COMPLETED : PbPeripheralRequestStatus.REQ_FAILED)))).build();
	}

	/**
	 * The update of the peripheral's firmware starts, allowed now: it goes updating, unless its
	 * battery is too low, which it reports as the update's error.
	 */
	private static PbPeripheral allowUpdate(PbPeripheral p) {
		List<PbBatteryData> battery = p.getBattery().getBatteryDataList();
		boolean low = !battery.isEmpty() && battery.get(battery.size() - 1).getLevel() < MIN_UPDATE_BATTERY;
		PbFwUpdate.Builder update = p.getFwUpdate().toBuilder().clearFwUpdateRequest()
				.addFwUpdateRequest(PbFwUpdateRequest.newBuilder().setType(PbFwUpdateType.REQ_FW_UPDATE_AVAILABLE).setRequest(
						PbPeripheralRequest.newBuilder().addRequestData(PbPeripheralRequestData.newBuilder().setBoolValue(true))
								.addRequestData(PbPeripheralRequestData.newBuilder().setBoolValue(!low))))
				.addFwUpdateRequest(PbFwUpdateRequest.newBuilder().setType(PbFwUpdateType.REQ_FW_UPDATE_ALLOW).setRequest(
						PbPeripheralRequest.newBuilder().setStatus(low ? PbPeripheralRequestStatus.REQ_FAILED : PbPeripheralRequestStatus.REQ_COMPLETED)));
		if (low) {
			update.setStatus(PbHardwareStatus.newBuilder().setError(true).setErrorType(PbHardwareStatusErrorType.HW_STATUS_ERR_UPDATE_BATTERY_LEVEL).setBusy(false));
			return p.toBuilder().setFwUpdate(update).build();
		}
		update.setStatus(PbHardwareStatus.newBuilder().setError(false).setBusy(true).setProgress(0));
		return p.toBuilder().setStatus(PbPeripheralStatus.UPDATING).setFwUpdate(update).build();
	}

	/**
	 * One step of the peripheral's firmware update: its progress goes on, and at its end it runs
	 * the new version, online again. Null when it is not updating.
	 */
	synchronized PbQuery updateStep(String uid) {
		PbQuery.Builder notify = newNotify();
		PbPeripheralUpdateList updates = updateList();
		for (Map.Entry<FieldDescriptor, List<Message>> e : mStore.entrySet()) {
			List<Message> list = e.getValue();
			for (int i = 0; i < list.size(); i++) {
				if (!(list.get(i) instanceof PbPeripheral)) continue;
				PbPeripheral p = (PbPeripheral) list.get(i);
				if (!p.getUid().equals(uid) || p.getStatus() != PbPeripheralStatus.UPDATING) continue;
				int progress = Math.min(100, p.getFwUpdate().getStatus().getProgress() + UPDATE_STEP);
				PbFwUpdate.Builder update = p.getFwUpdate().toBuilder();
				update.getStatusBuilder().setBusy(progress < 100).setProgress(progress);
				PbPeripheral.Builder b = p.toBuilder();
				if (progress == 100) {
					b.setStatus(PbPeripheralStatus.ONLINE).setSwVersion(update.getVersion());
					update.clearFwUpdateRequest().addFwUpdateRequest(PbFwUpdateRequest.newBuilder().setType(PbFwUpdateType.REQ_FW_UPDATE_AVAILABLE)
							.setRequest(PbPeripheralRequest.newBuilder().addRequestData(PbPeripheralRequestData.newBuilder().setBoolValue(false))));
				}
				list.set(i, b.setFwUpdate(update).build());
				put(notify, e.getKey(), trim(list.get(i), PbPeripheral.getDefaultInstance()));
			}
		}
		noteUpdateList(notify, updates);
		return notify.getAllFields().size() > 2 ? notify.build() : null;
	}

	/** Adds the update list to the notice when it is no longer the one before the change. */
	private void noteUpdateList(PbQuery.Builder notify, PbPeripheralUpdateList before) {
		PbPeripheralUpdateList now = updateList();
		if (!now.equals(before)) notify.setPeripheralUpdate(now);
	}

	/**
	 * The gateway's update list: the uids of the peripherals whose firmware update is allowed and
	 * not ended yet, those updating. Sent with the change whenever it changes.
	 */
	private PbPeripheralUpdateList updateList() {
		PbPeripheralUpdateList.Builder updates = PbPeripheralUpdateList.newBuilder();
		for (Message m : store(fieldOf(PbPeripheral.getDescriptor()))) {
			if (((PbPeripheral) m).getStatus() == PbPeripheralStatus.UPDATING) updates.addUid(((PbPeripheral) m).getUid());
		}
		return updates.build();
	}

	// ===== helpers working on any message =====

	private List<Message> store(FieldDescriptor f) {
		List<Message> list = mStore.get(f);
		if (list == null) {
			list = new ArrayList<>();
			mStore.put(f, list);
		}
		return list;
	}

	private static FieldDescriptor fieldOf(Descriptor type) {
		for (FieldDescriptor f : PbQuery.getDescriptor().getFields()) {
			if (f.getJavaType() == JavaType.MESSAGE && f.getMessageType() == type) return f;
		}
		throw new IllegalStateException("PbQuery has no field of type " + type.getName());
	}

	private Message first(Descriptor type) {
		for (Map.Entry<FieldDescriptor, List<Message>> e : mStore.entrySet()) {
			if (e.getKey().getMessageType() == type && !e.getValue().isEmpty()) return e.getValue().get(0);
		}
		return null;
	}

	private static List<?> asList(FieldDescriptor f, Object value) {
		return f.isRepeated() ? (List<?>) value : Collections.singletonList(value);
	}

	private static void put(Message.Builder b, FieldDescriptor f, Message m) {
		if (f.isRepeated()) {
			b.addRepeatedField(f, m);
		} else {
			b.setField(f, m);
		}
	}

	/** The scalar fields set in the request select; "*" selects any value. */
	private static boolean matches(Message s, Message r) {
		for (Map.Entry<FieldDescriptor, Object> e : r.getAllFields().entrySet()) {
			FieldDescriptor f = e.getKey();
			if (f.isRepeated() || f.getJavaType() == JavaType.MESSAGE || "*".equals(e.getValue())) continue;
			if (!s.hasField(f) || !s.getField(f).equals(e.getValue())) return false;
		}
		return true;
	}

	private static boolean isRemoval(Message r) {
		for (String name : new String[] {"delete", "remove"}) {
			FieldDescriptor f = r.getDescriptorForType().findFieldByName(name);
			if (f != null && Boolean.TRUE.equals(r.getField(f))) return true;
		}
		return false;
	}

	private static boolean mentions(Message m, String text) {
		for (Map.Entry<FieldDescriptor, Object> e : m.getAllFields().entrySet()) {
			for (Object o : asList(e.getKey(), e.getValue())) {
				if (text.equals(o) || (o instanceof Message && mentions((Message) o, text))) return true;
			}
		}
		return false;
	}

	private static boolean namesFile(Message m, String name) {
		for (Map.Entry<FieldDescriptor, Object> e : m.getAllFields().entrySet()) {
			for (Object o : asList(e.getKey(), e.getValue())) {
				if (o instanceof Message ? namesFile((Message) o, name)
						: e.getKey().getName().toLowerCase().endsWith("filename") && name.equals(o)) return true;
			}
		}
		return false;
	}

	private static long nextId(List<Message> list, FieldDescriptor key) {
		long max = 0;
		for (Message m : list) {
			if (key != null && m.hasField(key)) max = Math.max(max, ((Number) m.getField(key)).longValue());
		}
		return max + 1;
	}

	private static FieldDescriptor limitField(Descriptor d) {
		for (FieldDescriptor f : d.getFields()) {
			if (f.getJavaType() == JavaType.MESSAGE && f.getMessageType() == PbDataLimit.getDescriptor()) return f;
		}
		return null;
	}

	/** A list of timed samples: their type is declared inside the message, or it takes a data limit. */
	private static boolean isSamples(FieldDescriptor f) {
		return f.isRepeated() && f.getJavaType() == JavaType.MESSAGE && f.getMessageType().findFieldByName("time") != null
				&& (f.getMessageType().getContainingType() == f.getContainingType() || limitField(f.getContainingType()) != null);
	}

	private static long time(Message m) {
		Object t = m.getField(m.getDescriptorForType().findFieldByName("time"));
		return t instanceof Number ? ((Number) t).longValue() : 0;
	}

	/**
	 * A copy of s whose sample lists hold what the request r asks for: the samples in the time
	 * range and count of its data limit (the oldest for a limit of -1), or only the latest sample
	 * when it sets no limit.
	 */
	@SuppressWarnings("unchecked")
	private static Message trim(Message s, Message r) {
		Message.Builder b = s.toBuilder();
		FieldDescriptor limitField = limitField(s.getDescriptorForType());
		PbDataLimit limit = limitField != null && r.hasField(limitField) ? (PbDataLimit) r.getField(limitField) : null;
		for (Map.Entry<FieldDescriptor, Object> e : s.getAllFields().entrySet()) {
			FieldDescriptor f = e.getKey();
			if (f.getJavaType() != JavaType.MESSAGE) continue;
			if (isSamples(f)) {
				List<Message> picked = new ArrayList<>();
				for (Message m : (List<Message>) e.getValue()) {
					long t = time(m);
					if (limit == null || ((!limit.getTimeRange().hasFrom() || t >= limit.getTimeRange().getFrom())
							&& (!limit.getTimeRange().hasTo() || t <= limit.getTimeRange().getTo()))) picked.add(m);
				}
				Collections.sort(picked, new Comparator<Message>() {
					@Override
					public int compare(Message a, Message c) {
						return Long.compare(time(a), time(c));
					}
				});
				long count = limit == null ? 1 : limit.hasLimit() ? limit.getLimit() : Long.MAX_VALUE;
				// a limit of -1 asks for the oldest sample
				b.setField(f, count < 0 ? picked.subList(0, Math.min(1, picked.size()))
						: picked.subList((int) Math.max(0, picked.size() - count), picked.size()));
			} else if (!f.isRepeated()) {
				b.setField(f, trim((Message) e.getValue(), (Message) r.getField(f)));
			}
		}
		if (limit != null) b.setField(limitField, limit);
		return b.build();
	}

	/**
	 * s with r applied: scalars and plain lists replaced, messages merged, samples added (with the
	 * current time when they carry none).
	 */
	private static Message merge(Message s, Message r) {
		Message.Builder b = s.toBuilder();
		for (Map.Entry<FieldDescriptor, Object> e : r.getAllFields().entrySet()) {
			FieldDescriptor f = e.getKey();
			if (isSamples(f)) {
				FieldDescriptor time = f.getMessageType().findFieldByName("time");
				for (Object o : (List<?>) e.getValue()) {
					Message m = (Message) o;
					b.addRepeatedField(f, m.hasField(time) ? m : m.toBuilder().setField(time, System.currentTimeMillis()).build());
				}
			} else if (f.getJavaType() == JavaType.MESSAGE && !f.isRepeated()) {
				b.setField(f, merge((Message) s.getField(f), (Message) e.getValue()));
			} else {
				b.setField(f, e.getValue());
			}
		}
		return b.build();
	}

	/** m with each negative "time" read as that many milliseconds before now. */
	private static Message relative(Message m, long now) {
		Message.Builder b = m.toBuilder();
		for (Map.Entry<FieldDescriptor, Object> e : m.getAllFields().entrySet()) {
			FieldDescriptor f = e.getKey();
			if (f.getJavaType() == JavaType.MESSAGE) {
				List<?> values = asList(f, e.getValue());
				for (int i = 0; i < values.size(); i++) {
					Message v = relative((Message) values.get(i), now);
					if (f.isRepeated()) {
						b.setRepeatedField(f, i, v);
					} else {
						b.setField(f, v);
					}
				}
			} else if (f.getName().equals("time") && f.getJavaType() == JavaType.LONG && (Long) e.getValue() < 0) {
				b.setField(f, now + (Long) e.getValue());
			}
		}
		return b.build();
	}
}
