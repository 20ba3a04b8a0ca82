/*
 * Maps between two enum types in both directions, backed by a Guava EnumBiMap and filled through a
 * fluent Builder. A lookup in either direction that finds no mapping logs an error and returns the
 * default set for that direction. Because the map is a bimap, each key and each value can be bound
 * only once.
 */
package com.raltatro.athome.center.utils;

import com.google.common.collect.EnumBiMap;

import java.util.EnumSet;

public class EnumMapping<K extends Enum<K>, V extends Enum<V>> {

    protected static final boolean THROW_ON_MISSING = true;
    protected static final boolean CHECK_COMPLETENESS = false;

    protected static final Logger LOG = Logger.getInstance("EnumMapping");

    public static <K extends Enum<K>, V extends Enum<V>> Builder<K, V> buildNew(Class<K> keyType, Class<V> valueType) {
        return Builder.newBuilder(keyType, valueType);
    }

    private final EnumBiMap<K, V> mMap;
    private final K mDefaultK;
    private final V mDefaultV;

    protected EnumMapping(EnumBiMap<K, V> map, K defaultK, V defaultV) {
        mMap = map;
        mDefaultK = defaultK;
        mDefaultV = defaultV;
    }

    public K getByValue(V value) {
        // inverse() is a value-to-key view of the same map, so reverse lookups need no second
        // table.
        K result = mMap.inverse().get(value);

        if (result == null) {
            LOG.e("No mapping from: " + value);
            // The defaults stay null unless setDefaults was called, so a missing mapping can
            // return null.
            result = mDefaultK;
        }

        return result;
    }

    public V getByKey(K key) {
        V result = mMap.get(key);

        if (result == null) {
            LOG.e("No mapping from: " + key);
            result = mDefaultV;
        }

        return result;
    }

    public static class Builder<K extends Enum<K>, V extends Enum<V>> {

        private final EnumBiMap<K, V> mMap;
        private final EnumSet<K> mUncheckedKeys;
        private final EnumSet<V> mUncheckedValues;

        private K mDefaultK;
        private V mDefaultV;

        protected static <K extends Enum<K>, V extends Enum<V>> Builder<K, V> newBuilder(Class<K> keyType, Class<V> valueType) {
            return new Builder<K, V>(keyType, valueType);
        }

        private Builder(Class<K> keyType, Class<V> valueType) {
            mMap = EnumBiMap.create(keyType, valueType);
            mUncheckedKeys = EnumSet.noneOf(keyType);
            mUncheckedValues = EnumSet.noneOf(valueType);
        }

        public Builder<K, V> ignoreKey(K key) {
            mUncheckedKeys.add(key);
            return this;
        }

        public Builder<K, V> ignoreValue(V value) {
            mUncheckedValues.add(value);
            return this;
        }

        public Builder<K, V> addMapping(K key, V value) {
            // put returns the value the key had before, so addMapping(A, X) followed by
            // addMapping(A, Y) fails and names X; Guava's bimap put also rejects a value that is
            // already bound to another key.
            V old = mMap.put(key, value);
            if (old != null) {
                throw new AssertionError("Mapping already exists: " + mMap.valueType().getSimpleName() + "." + old);
            }
            return this;
        }

        /**
         * The key default is what getByValue returns on a miss, and the value default is what
         * getByKey returns.
         */
        public Builder<K, V> setDefaults(K key, V value) {
            mDefaultK = key;
            mDefaultV = value;
            return this;
        }

        public EnumMapping<K, V> build() {
            // The builder's own map is handed over directly, so a later addMapping on the same
            // builder also changes any mapping already built from it.
            return new EnumMapping<K, V>(mMap, mDefaultK, mDefaultV);
        }

        public EnumMapping<K, V> buildUnchecked() {
            return new EnumMapping<K, V>(mMap, mDefaultK, mDefaultV);
        }

    }

}
