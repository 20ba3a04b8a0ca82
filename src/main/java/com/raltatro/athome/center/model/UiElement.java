package com.raltatro.athome.center.model;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.ui.managedview.ManagedViewFactory;
import com.raltatro.athome.center.utils.Logger;
import com.raltatro.athome.lib.protocol.AppProtocol;

import java.util.Collection;
import java.util.List;
import java.util.Random;

/**
 * UI element of the app
 * This is typically the remote control for a peripheral
 */
@SuppressWarnings("unused")
public abstract class UiElement implements ManagedViewFactory {

    protected static final Logger LOG = Logger.getInstance("UiElement");
    private static Random sRandom;

    private final UiElementType mType;
    /**
     * The list is stored and returned as given, not copied, so changes made by callers show
     * through.
     */
    private final List<String> mParam;
    private final long mId;

    /** Constructor */
    public UiElement(UiElementType type, List<String> param, long id) {
        this.mType = type;
        this.mParam = param;
        this.mId = id;
    }

    public long getId() {
        return mId;
    }

    /** Returns the type of this UI element. */
    public final UiElementType getType() {
        return mType;
    }

    /** Returns the raw Parameters of this UI element. */
    public final List<String> getParam() {
        return mParam;
    }

    /**
     * The element itself is the cache key, so cache hits follow this object's equals and hashCode.
     */
    @Override
    public final Object getCacheKey() {
        return this;
    }

    /**
     * Tells if this UI element must be removed when the peripheral is removed.
     */
    public abstract boolean needsToBeRemoved();

    /**
     * Returns a replacement for this element, without any reference to the provided peripheral.
     */
    public abstract UiElement getReplacementWithoutPeripheral(IPeripheral peripheral);

    /** Returns the list of peripherals used and/or controlled by this UI element */
    public abstract Collection<IPeripheral> getInvolvedPeripherals();
    /** Returns the list of rules used and/or controlled by this UI element */
    public abstract Collection<IRule> getInvolvedRules();

    /** tells whether this UiElement uses or controls a particular peripheral. */
    public final boolean involvesPeripheral(IPeripheral peripheral) {
        // Lookup uses equals on the returned collection, so it depends on how IPeripheral defines
        // equality.
        return getInvolvedPeripherals().contains(peripheral);
    }

    /** tells whether this UiElement uses or controls a particular rule. */
    public final boolean involvesRule(IRule rule) {
        return getInvolvedRules().contains(rule);
    }


    /** Converts this UiElements content to an equivalent {@link com.raltatro.athome.lib.protocol.AppProtocol.PbGroupElement} object. */
    public final AppProtocol.PbGroupElement toPbGroupElement() {
        // Only the id, type and raw params go into the message; subclass state is rebuilt from the
        // params on creation.
        return AppProtocol.PbGroupElement.newBuilder().setId(mId)
                .setType(mType.type()).addAllParam(mParam).build();
    }

    @Override
    public String toString() {
        return new StringBuilder()
            .append("UiElement{")
            .append("c=").append(getClass().getName())
            .append(", t=").append(getType())
            .append(", p=").append(getParam())
            .append('}')
            .toString();
    }

    /** Returns a random id for an {@link UiElement}. */
    public static long randomId() {
        // The Random is created on first call and reused afterwards. Ids are random longs and are
        // not checked for uniqueness.
        Random random = sRandom;
        if(random == null) {
            sRandom = random = new Random();
        }
        return random.nextLong();
    }
}
