package com.raltatro.athome.center.protocol;

import com.raltatro.athome.center.utils.Logger;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.protobuf.Descriptors;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * QueryRouter allows objects to register for query messages.
 */
public class QueryRouter {

    /**
     * Simplified Log Tagging class.
     */
    private static final Logger LOG = Logger.getInstance("QueryRouter");

    /**
     * An enum of supported Fields.
     * Corresponding FieldNumbers refer to the protobuffer definition.
     *
     */
    public enum Field {
        ID(1), TYPE(2), PERIPHERAL(3), PERIPHERAL_SCAN(4), RULE(5), GROUP_DATA(6),
        NOTIFICATION_ACCOUNT(7), PAIRING_REQUEST(8), NOTIFICATION(9), 
        HOME_ATTRIBUTES(10), REMOTE_ATTRIBUTES(11), GATEWAY_ATTRIBUTES(12), REMOTE_PERMISSION(13),
        REMOTE_UNPAIR(15), HELLO(16), QUIT(17), DEMO_MODE(18), REMOTE_PUSH_ID(19),
        PAIRING_TOKEN_REQUEST(20), NOTIFICATION_HISTORY(21), RF433CONFIG(22), UPNP_STATUS(23),
        HOME_MESSAGE(24), GW_CLOUD_REGISTRATION_STATUS(25),PERIPHERAL_UPDATE_LIST(26), RFY_CONFIG(27),
        RULE_GROUP(28),USER(30),RF433EMITTERCONFIG(31);

        private final int mFieldNumber;

        Field(int field_number) {
            mFieldNumber = field_number;
        }

        /**
         * Convenience method to get the corresponding FieldDescriptor from the FieldNumber.
         * @return FieldDescriptor belonging to field_number
         */
        Descriptors.FieldDescriptor getDescriptor() {
            // Throws NullPointerException if PbQuery has no field with this number. A mismatch
            // therefore fails at registration time, not while routing.
            return Preconditions.checkNotNull(AppProtocol.PbQuery.getDescriptor().findFieldByNumber(mFieldNumber),
            "ProtoError: FieldNumber %s for %s not found", mFieldNumber, name());
        }

    }

    /**
     * Map that holds the registered handlers for each FieldDescriptor
     */
    private final SetMultimap<Descriptors.FieldDescriptor, QueryHandler> mHandlers
        = HashMultimap.create();

    /**
     * Handlers here receive every PbFileQuery, whatever its fields. Field registrations in
     * mHandlers never apply to file queries.
     */
    private final Set<QueryHandler> mFileQueryHandlers = Sets.newHashSet();

    /**
     * Register for all PbFileQuery messages.
     * @param handler that should be called
     */
    public void registerForFileQuery(QueryHandler handler) {
        mFileQueryHandlers.add(handler);
    }

    /**
     * Registers the given handler to receive Queries with the defined Field.
     * @param handler that should be called
     * @param field of the PbQuery to be routed to the handler
     */
    public void registerForAllWithField(QueryHandler handler, Field field) {
        Descriptors.FieldDescriptor fieldDescriptor = field.getDescriptor();
        // HashMultimap keeps a set per key, so registering the same handler twice for one field
        // stores it only once.
        mHandlers.put(fieldDescriptor, handler);
    }

    /**
     * Registers the given handler to receive Queries with the defined Field(s).
     * @param handler that should be called
     * @param fields Fields of the PbQuery to be routed to the handler
     */
    public void registerForAllWithAnyField(QueryHandler handler, Field ... fields) {
        for (Field field : fields) {
            registerForAllWithField(handler, field);
        }
    }

    /**
     * Passes the given Query to all handlers registered for any of its fields.
     * @param query to be handled
     * @return always false
     */
    boolean routeQuery(HomeConnection connection, int connectionId, AppProtocol.PbQuery query) {
        // getAllFields lists only the fields set on this query, so handlers of absent fields are
        // not collected.
        Map<Descriptors.FieldDescriptor, Object> fields = query.getAllFields();
        // A set gives each handler at most one call per query. For example, a handler registered
        // for RULE and GROUP_DATA is called once for a query that sets both.
        Set<QueryHandler> receivers = Sets.newHashSet();
        for (Descriptors.FieldDescriptor key : fields.keySet()) {
            receivers.addAll(mHandlers.get(key));
        }
        if (!receivers.isEmpty()) {
            // Hash-set iteration has no defined order, so handlers must not depend on being called
            // in any particular sequence.
            for (QueryHandler receiver : receivers) {
                receiver.handleQuery(connection, connectionId, query);
            }
        } else {
            // A query with no matching handler is only logged and is otherwise ignored.
            LOG.d("Not routing Query: %s", query);
        }
        return false;
    }

    boolean routeQuery(HomeConnection connection, int connectionId, AppProtocol.PbFileQuery fileQuery) {
        // No logging when the set is empty. Unlike routeQuery for PbQuery, an unhandled file query
        // passes silently.
        for (QueryHandler receiver : mFileQueryHandlers) {
            receiver.handleQuery(connection, connectionId, fileQuery);
        }
        return false;
    }

    /**
     * Removes the handler from file queries and from every field it was registered for.
     */
    public void unregister(QueryHandler queryHandler) {
        mFileQueryHandlers.remove(queryHandler);
        Collection<QueryHandler> values = mHandlers.values();
        Iterator<QueryHandler> iterator = values.iterator();
        while (iterator.hasNext()) {
            QueryHandler currentHandler = iterator.next();
            // Compares by identity, not equals, so only this exact instance is removed.
            if (queryHandler == currentHandler) {
                // Removing through the values() iterator deletes the entry from the multimap
                // itself.
                iterator.remove();
            }
        }
    }

}
