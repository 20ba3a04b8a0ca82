/*
 * Shared, stateless predicates and one ordering for selecting and sorting peripherals. Each
 * condition reads a peripheral property such as pairing, status, type, feature, connectivity or
 * uid. Where the condition takes an argument, that argument is supplied at call time, so one
 * instance serves every filter call. The ordering compares names without regard to case, and as a
 * Guava Ordering it can also be reversed or chained. The private constructor prevents instances.
 */
package com.raltatro.athome.center.model.peripheralfilter;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.model.IPeripheral;
import com.google.common.collect.Ordering;

import java.util.EnumSet;
import java.util.Set;

public final class PeripheralFilters {
    private PeripheralFilters() {}

    public final static Condition0Arg CONDITION_ISPAIRED = new Condition0Arg() {
        @Override
        public boolean isTrue(IPeripheral peripheral) {
            return peripheral.isPaired();
        }};

    /**
     * Decided by membership in the not-installed status set, not derived from isPaired.
     */
    public final static Condition0Arg CONDITION_IS_UNPAIRED = new Condition0Arg() {
        @Override
        public boolean isTrue(IPeripheral peripheral) {
            return IPeripheral.Status.SET_NOT_INSTALLED.contains(peripheral.getStatus());
        }};

    public final static Condition0Arg CONDITION_IS_VISIBLE_TO_USER = new Condition0Arg() {
        @Override
        public boolean isTrue(IPeripheral peripheral) {
            return PeripheralType.isVisibleToUser(peripheral.getType());
        }};

    public final static Condition1Arg<IPeripheral.Status> CONDITION_IS_STATUS = new Condition1Arg<IPeripheral.Status>() {
        @Override
        public boolean isTrue(IPeripheral peripheral, IPeripheral.Status status) {
            // Compares enum identity, so a null argument matches only peripherals whose status is
            // null.
            return peripheral.getStatus() == status;
        }};

    public final static Condition1Arg<EnumSet<IPeripheral.Status>> CONDITION_IN_STATUS_SET = new Condition1Arg<EnumSet<IPeripheral.Status>>() {
        @Override
        public boolean isTrue(IPeripheral peripheral, EnumSet<IPeripheral.Status> statusSet) {
            // The set must be non-null; an empty set matches no peripheral.
            return statusSet.contains(peripheral.getStatus());
        }};

    public final static Condition1Arg<EnumSet<PeripheralType>> CONDITION_IN_TYPE_SET = new Condition1Arg<EnumSet<PeripheralType>>() {
        @Override
        public boolean isTrue(IPeripheral peripheral, EnumSet<PeripheralType> typeSet) {
            return typeSet.contains(peripheral.getType());
        }};

    public final static Condition1Arg<PeripheralType> CONDITION_WITH_TYPE = new Condition1Arg<PeripheralType>() {
        @Override
        public boolean isTrue(IPeripheral peripheral, PeripheralType type) {
            return peripheral.getType() == type;
        }};

    public final static Condition1Arg<FeatureType> CONDITION_HAS_FEATURE = new Condition1Arg<FeatureType>() {
        @Override
        public boolean isTrue(IPeripheral peripheral, FeatureType feature) {
            return peripheral.hasFeature(feature);
        }};

    public final static Condition1Arg<IPeripheral.Connectivity> CONDITION_HAS_CONNECTIVITY = new Condition1Arg<IPeripheral.Connectivity>() {
        @Override
        public boolean isTrue(IPeripheral peripheral, IPeripheral.Connectivity connectivity) {
            return (peripheral.getConnectivity() == connectivity);
        }};

    /**
     * The exact negation of CONDITION_HAS_CONNECTIVITY for the same argument.
     */
    public final static Condition1Arg<IPeripheral.Connectivity> CONDITION_HAS_NOT_CONNECTIVITY = new Condition1Arg<IPeripheral.Connectivity>() {
        @Override
        public boolean isTrue(IPeripheral peripheral, IPeripheral.Connectivity connectivity) {
            return (peripheral.getConnectivity() != connectivity);
        }};

    public final static Condition1Arg<Set<String>> UID_IN_STRING_SET = new Condition1Arg<Set<String>>() {
        @Override
        public boolean isTrue(IPeripheral peripheral, Set<String> uidSet) {
            // Matching follows the given set's contains, so a HashSet needs the exact uid string.
            return uidSet.contains(peripheral.getUid());
        }};

    public final static Condition1Arg<PeripheralType> CONDITION_NEW_AND_TYPE  = new Condition1Arg<PeripheralType>() {
        @Override
        public boolean isTrue(IPeripheral peripheral, PeripheralType peripheralType) {
            // Equivalent to filtering by status NEW and then by type, but done in a single pass.
            return peripheral.getStatus() == IPeripheral.Status.NEW
                    && peripheral.getType() == peripheralType;
        }};

    public final static Ordering<IPeripheral> ORDER_PERIPHERAL_NAME = new Ordering<IPeripheral>() {
        @Override
        public int compare(IPeripheral peripheral1, IPeripheral peripheral2) {
            // "lamp" and "Lamp" compare equal, so a stable sort keeps them in their existing
            // order. A null name makes the comparison throw.
            return String.CASE_INSENSITIVE_ORDER.compare(peripheral1.getName(), peripheral2.getName());
        }};
}
