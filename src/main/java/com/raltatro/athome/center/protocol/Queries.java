/*
 * Builds outgoing protobuf queries for the gateway and checks a gateway's protocol version against
 * ours. Every query starts from newUntyped, which stamps it with the next id from one process-wide
 * counter. newGET, newSET and newNOTIFY then add the query type, and PbQueryUtil puts one or more
 * payload messages into it. The hello query is left untyped and carries our current and minimum
 * protocol versions.
 */
package com.raltatro.athome.center.protocol;

import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.utils.StringUtils;
import com.raltatro.athome.lib.error.RaltatroErrorTypeException;
import com.raltatro.athome.lib.protocol.AppProtocol.PbGroupData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHello;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHomeAttributes;
import com.raltatro.athome.lib.protocol.AppProtocol.PbNotificationAccount;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral.PbPeripheralStatus;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery.Builder;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery.PbQueryType;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRemotePushId;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRule;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRulePeripheralLink;
import com.raltatro.athome.lib.protocol.AppProtocol.PbUPnPStatus;
import com.raltatro.athome.lib.protocol.AppProtocolVersion;
import com.raltatro.athome.lib.protocol.PbQueryUtil;
import com.google.protobuf.Message;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.raltatro.athome.lib.error.ErrorType.APP_WTF;
import static com.raltatro.athome.lib.error.ErrorType.GATEWAY_PROTOCOL_BAD_DATA;
import static com.raltatro.athome.lib.error.ErrorType.GATEWAY_PROTOCOL_GW_VERSION_TOO_OLD;

public class Queries {

    public static final String PROTO_VERSION = AppProtocolVersion.CURRENT;
    public static final String MIN_PROTO_VERSION = AppProtocolVersion.MIN_REQUIRED;

    /**
     * Shared by all queries in the process; the first id handed out is 1.
     */
    private static final AtomicInteger QUERY_ID = new AtomicInteger();

    // always increments
    private static int newQueryId() {
        // Atomic, so concurrent callers never receive the same id.
        return QUERY_ID.incrementAndGet();
    }

    /** Checks that the remote version is all right with us
        Returns null if ok, otherwise an exception suitable for a disconnect */
    public static RaltatroErrorTypeException checkRemoteVersion(String remoteVersion) {
        // parse our min version
        final float weRequireF = StringUtils.parseFloat(MIN_PROTO_VERSION, -1);

        final RaltatroErrorTypeException result;

        if (weRequireF < 0) {
            result = RaltatroErrorTypeException.from(APP_WTF, "Invalid Required Protocol Version: " + MIN_PROTO_VERSION);
        } else {
            final float remoteVersionF = StringUtils.parseFloat(remoteVersion, -1);
            if (remoteVersionF < 0) {
                result = RaltatroErrorTypeException.from(GATEWAY_PROTOCOL_BAD_DATA, "Invalid Required Protocol Version: " + remoteVersion);
            } else if (remoteVersionF < weRequireF) {
                result = RaltatroErrorTypeException.from(GATEWAY_PROTOCOL_GW_VERSION_TOO_OLD, "Protocol Required: " + MIN_PROTO_VERSION + " Actual: " + remoteVersion);
            } else {
                result = null;
            }
        }

        return result;
    }

    public static PbQuery hello(final String clientName, final String uid) {
        // No query type is set, unlike the GET/SET/NOTIFY helpers.
        return PbQueryUtil.put(newUntyped(), PbHello.newBuilder()
                .setClient(clientName)
                .setVersion(PROTO_VERSION)
                .setMinVersion(MIN_PROTO_VERSION)
                .setId(uid))
                .build();
    }

    public static PbQuery getPeripheralDetails(final String uid) {
        return newGetQuery(PbPeripheral.newBuilder()
                .setUid(uid));
    }

    public static PbQuery setPeripheralName(final String uid, final String name) {
        return newSetQuery(PbPeripheral.newBuilder()
                .setUid(uid)
                .setName(name));
    }

    public static PbQuery setHomeName(final String name) {
        return newSetQuery(PbHomeAttributes.newBuilder()
                .setName(name));
    }

    public static PbQuery updatePushId(final String id) {
        return newSetQuery(PbRemotePushId.newBuilder()
                .setId(id));
    }

    public static PbQuery queryAllPeripherals() {
        // A default instance with no fields set is the payload used to ask for every peripheral;
        // the other queryAll methods do the same for their types.
        return newGetQuery(PbPeripheral.getDefaultInstance());
    }

    public static PbQuery queryAllRules() {
        return newGetQuery(PbRule.getDefaultInstance());
    }

    public static PbQuery getRulesLinkedToPeripheral(String uid) {
        return newGetQuery(PbRule.newBuilder()
                .setPeripheralLink(PbRulePeripheralLink.newBuilder()
                        .setPeripheralUid(uid)));
    }

    public static PbQuery queryAllGroupData() {
        return newGetQuery(PbGroupData.getDefaultInstance());
    }

    public static PbQuery queryAllNotificationAccounts() {
        return newGetQuery(PbNotificationAccount.getDefaultInstance());
    }

    public static PbQuery queryAllNewPeripherals() {
        // Here the payload filters peripherals by the NEW status.
        return newGetQuery(PbPeripheral.newBuilder().setStatus(PbPeripheralStatus.NEW));
    }

    public static PbQuery newGetUpnpStateQuery() {
        return newGetQuery(PbUPnPStatus.getDefaultInstance());
    }

    /** prepares a Query that does a complete resync of all group data to the gw */
    public static PbQuery replaceAllGroupsOnGateway(List<IGroup> groups) {
        Builder resyncQuery = newSET();
        // Order values follow list position, starting at 0. Three groups get 0, 1 and 2, and an
        // empty list yields a SET query with no group data.
        int order = 0;
        for (IGroup group : groups) {
            // Convert the group to a PbGroupData
            PbGroupData.Builder pbGroupData = PbGroupData.newBuilder();
            pbGroupData.setGroup(group.getInternalName());
            // Convert elements to PbGroupElement
            for (UiElement uiElement : group.getDisplayList()) {
                // Elements keep the group's display order.
                pbGroupData.addElement(uiElement.toPbGroupElement());
            }
            // Set order
            pbGroupData.setOrder(order);
            order++;

            // Add the PbGroupData
            resyncQuery.addGroupData(pbGroupData);
        }
        return resyncQuery.build();
    }

    // GET

    public static PbQuery newGetQueryMessages(Iterable<? extends Message> messages) {
        // The iterable and builder variants put several payloads into a single query that shares
        // one id.
        return PbQueryUtil.putMessages(newGET(), messages).build();
    }

    public static PbQuery newGetQueryBuilders(Iterable<? extends Message.Builder> builders) {
        return PbQueryUtil.putBuilders(newGET(), builders).build();
    }

    public static PbQuery newGetQuery(final Message message) {
        return PbQueryUtil.put(newGET(), message).build();
    }

    public static PbQuery newGetQuery(final Message.Builder builder) {
        return PbQueryUtil.put(newGET(), builder).build();
    }

    // SET

    public static PbQuery newSetQueryBuilders(Iterable<? extends Message.Builder> builders) {
        return PbQueryUtil.putBuilders(newSET(), builders).build();
    }

    public static PbQuery newSetQueryMessages(Iterable<? extends Message> messages) {
        return PbQueryUtil.putMessages(newSET(), messages).build();
    }

    public static PbQuery newSetQuery(final Message message) {
        return PbQueryUtil.put(newSET(), message).build();
    }

    public static PbQuery newSetQuery(final Message.Builder builder) {
        return PbQueryUtil.put(newSET(), builder).build();
    }

    // NOTIFY
    public static PbQuery newNotifyQuery(final Message message) {
        return PbQueryUtil.put(newNOTIFY(), message).build();
    }

    public static PbQuery newNotifyQuery(final Message.Builder builder) {
        return PbQueryUtil.put(newNOTIFY(), builder).build();
    }

    // ===== PbQuery.Builder factories =====

    private static Builder newSET() {
        return newUntyped().setType(PbQueryType.SET);
    }

    private static Builder newGET() {
        return newUntyped().setType(PbQueryType.GET);
    }

    private static Builder newNOTIFY() {
        return newUntyped().setType(PbQueryType.NOTIFY);
    }

    private static Builder newUntyped() {
        // Each call consumes a new id, even if the query is never sent.
        return PbQuery.newBuilder()
                .setId(newQueryId());
    }


}
