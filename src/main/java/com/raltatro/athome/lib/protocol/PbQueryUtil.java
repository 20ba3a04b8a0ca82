/*
 * Places protobuf messages into a PbQuery builder by using descriptor reflection to find the
 * PbQuery field whose message type matches the value. A static table built once at class load maps
 * each message type to its field. Every put overload, whether given messages or builders, singly,
 * as varargs or as an iterable, ends in the single-message put, which adds to repeated fields and
 * sets singular ones.
 */
package com.raltatro.athome.lib.protocol;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PbQueryUtil {

    /**
     * Keyed by message type, so each type may appear in at most one message-typed PbQuery field.
     * Only the static block below writes to it.
     */
    private static final Map<Descriptors.Descriptor, Descriptors.FieldDescriptor> typeToFieldMap =
            new HashMap<>();

    static {
        List<Descriptors.FieldDescriptor> queryfields =
                AppProtocol.PbQuery.getDescriptor().getFields();

        for (Descriptors.FieldDescriptor fd : queryfields) {

            if (fd.getJavaType() == Descriptors.FieldDescriptor.JavaType.MESSAGE) {
                Descriptors.Descriptor type = fd.getMessageType();
                Descriptors.FieldDescriptor old = typeToFieldMap.put(type, fd);

                // Two fields of the same type would make the lookup ambiguous, so class
                // initialisation fails rather than picking one of them.
                if (old != null) {
                    throw new IllegalStateException(
                            "PbQuery contains type " + type.getName() + " more than once.");
                }
            }
        }
    }

    public static AppProtocol.PbQuery.Builder putBuilders(
            AppProtocol.PbQuery.Builder builder, Iterable<? extends Message.Builder> values) {

        for (Message.Builder msg : values) {
            // Each builder is built first and then routed by the type of the built message.
            put(builder, msg.build());
        }
        return builder;
    }

    public static AppProtocol.PbQuery.Builder put(
            AppProtocol.PbQuery.Builder builder, Message.Builder... values) {

        for (Message.Builder msg : values) {
            put(builder, msg.build());
        }
        return builder;
    }

    public static AppProtocol.PbQuery.Builder put(
            AppProtocol.PbQuery.Builder builder, Message.Builder val) {

        return put(builder, val.build());
    }

    public static AppProtocol.PbQuery.Builder putMessages(
            AppProtocol.PbQuery.Builder builder, Iterable<? extends Message> values) {

        for (Message msg : values) {
            put(builder, msg);
        }
        return builder;
    }

    public static AppProtocol.PbQuery.Builder put(
            AppProtocol.PbQuery.Builder builder, Message... values) {

        for (Message msg : values) {
            put(builder, msg);
        }
        return builder;
    }

    public static AppProtocol.PbQuery.Builder put(
            AppProtocol.PbQuery.Builder builder, Message val) {

        Descriptors.Descriptor type = val.getDescriptorForType();
        Descriptors.FieldDescriptor fd = typeToFieldMap.get(type);

        if (fd == null) {
            throw new IllegalArgumentException(
                    "Message of type " + type.getFullName() + " cannot be put into a PbQuery");
        }

        // A repeated field accumulates, so putting two messages of the same type keeps both. A
        // singular field is overwritten, so the last put wins.
        if (fd.isRepeated()) {
            builder.addRepeatedField(fd, val);

        } else {
            builder.setField(fd, val);
        }
        return builder;
    }
}
