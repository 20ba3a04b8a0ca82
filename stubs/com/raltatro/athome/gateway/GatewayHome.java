/*
 * Stand-in for the home gateway program (a separate host that commands the peripherals; not part
 * of the app). This is the home it keeps: one PbQuery read in text format from a small data file
 * (home.textproto), held as one list per PbQuery field. GET queries are answered from it, SET and
 * NOTIFY queries are applied to it, and every answer is built from the home as the app last left
 * it. A negative "time" in the data file is read as milliseconds before the stand-in started.
 */
package com.raltatro.athome.gateway;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor.JavaType;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.raltatro.athome.lib.protocol.AppProtocol.PbAvatarLocation;
import com.raltatro.athome.lib.protocol.AppProtocol.PbDataLimit;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHello;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHomeAttributes;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHomeMessage;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHomeRequestStatus;
import com.raltatro.athome.lib.protocol.AppProtocol.PbNotification;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral.PbPeripheralStatus;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheralScan;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery.PbQueryType;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRemoteAttributes;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRemotePushId;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRule;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRulePeripheralLink;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
	 * NOTIFY for the other connections (null when nothing changed). local: the sender is the app on
	 * the gateway's own tablet.
	 */
	synchronized PbQuery[] handle(PbQuery query, String sender, boolean local) {
		PbQuery.Builder reply = PbQuery.newBuilder().setId(query.getId()).setType(PbQueryType.RESULT);
		PbQuery.Builder notify = newNotify();
		boolean get = query.getType() == PbQueryType.GET;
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

	/** The app with this id went away: its remote device is no longer connected. */
	synchronized PbQuery disconnected(String appId) {
		FieldDescriptor remotes = fieldOf(PbRemoteAttributes.getDescriptor());
		PbQuery.Builder notify = newNotify();
		put(notify, remotes, set(remotes, PbRemoteAttributes.newBuilder().setUuid(appId).setIsConnected(false).build()));
		return notify.build();
	}

	/** The notifications waiting for the app, sent to it once it is connected; null if none. */
	synchronized PbQuery pendingNotifications() {
		PbQuery.Builder notify = newNotify();
		for (Map.Entry<FieldDescriptor, List<Message>> e : mStore.entrySet()) {
			if (e.getKey().getMessageType() == PbNotification.getDescriptor()) {
				for (Message m : e.getValue()) put(notify, e.getKey(), m);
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
	 * range and count of its data limit, or only the latest sample when it sets no limit.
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
				b.setField(f, picked.subList((int) Math.max(0, picked.size() - count), picked.size()));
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
