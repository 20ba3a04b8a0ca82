/*
 * Converts between UUIDs, their string forms and their 16-byte or hex encodings, with parsing and
 * formatting that accept null.
 */
package com.raltatro.athome.center.utils;

import com.google.common.io.BaseEncoding;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.Longs;

import java.util.UUID;

public final class UUIDUtils {
    private static final Logger LOG = Logger.getInstance("UUID");

    /**
     * Returns null for null input and for a malformed string; only the malformed case is logged.
     */
    public static UUID uuidFromString(final String str) {
        if (str != null) {
            try {
                return UUID.fromString(str);
            } catch (IllegalArgumentException e) {
                LOG.e("Bad UUID string: [%s]", str);
            }
        }
        return null;
    }

    public static String stringFromUUID(final UUID uuid, final String fallbackString) {
        return uuid != null ? uuid.toString() : fallbackString;
    }

    /**
     * Produces 16 bytes: the most significant half first, each long written big-endian. A null
     * uuid throws.
     */
    public static byte[] bytesFromUUID(final UUID uuid) {
        final long msb = uuid.getMostSignificantBits();
        final long lsb = uuid.getLeastSignificantBits();
        return Bytes.concat(Longs.toByteArray(msb), Longs.toByteArray(lsb));
    }

    public static String hexStringFromUUID(final UUID uuid) {
        // Guava's base16 encoding is uppercase, giving 32 characters with no dashes.
        return BaseEncoding.base16().encode(bytesFromUUID(uuid));
    }

    private UUIDUtils() {
    }
}
