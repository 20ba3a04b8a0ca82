/*
 * Holds a group's ordered list of UI elements, rebuilt lazily from the element definitions last
 * received from the gateway and pushed back whole after every local edit. updateFrom stores the
 * raw definitions and marks the list dirty. The next accessor then runs ensureDisplayList, which
 * creates elements through UiElementFactory, drops those needing removal, trims unpaired
 * peripherals through recursive replacement and drops rule elements with no rules. Each editing
 * method first ensures the list, changes it in place, then calls saveStateOnGateway, which sends
 * the name, order and all elements in one set query.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.model.UiElementFactory;
import com.raltatro.athome.center.model.peripheralfilter.PeripheralFilters;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.utils.Logger;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * A synchronised data set of UI elements and rules.
 * This group gets saved on the gateway.
 */
public class GroupSynced extends GroupBase {

    private static final Logger LOG = Logger.getInstance("Group");
    /**
     * Cached display list; it is edited in place and also handed out directly by getDisplayList,
     * so callers see this same object.
     */
    private final List<UiElement> mDisplayList = Lists.newArrayList();
    /**
     * Flag if display list update is necessary.
     * Initially set to true, since no displayList is calculated.
     */
    private boolean mDisplayListDirty = true;
    /**
     * Last element definitions received through updateFrom; while null, the rebuilt display list
     * is empty.
     */
    private List<AppProtocol.PbGroupElement> mRemoteDefinition;

    /**
     * Sort order sent with the group; Long.MAX_VALUE until updateOrder sets it.
     */
    private long mOrder = Long.MAX_VALUE;

    public GroupSynced(String internalName, Home home) {
        super(internalName, home);
    }

    @Override
    public String getDisplayName(Context context) {
        return getInternalName();
    }

    @Override
    public void saveStateOnGateway() {
        // getDisplayList rebuilds first if dirty, so the saved state holds the filtered and
        // replaced elements, not the raw remote definitions.
        List<UiElement> displayList = getDisplayList();

        AppProtocol.PbGroupData.Builder builder = AppProtocol.PbGroupData.newBuilder();
        builder.setGroup(getInternalName());
        builder.setOrder(mOrder);
        for (UiElement uiElement : displayList) {
            builder.addElement(uiElement.toPbGroupElement());
        }
        AppProtocol.PbQuery query = Queries.newSetQuery(builder.build());

        PeripheralManager.getInstance().send(query);
    }

    @Override
    public void onMembersChanged() {
        mDisplayListDirty = true;
        // Marking dirty defers the rebuild to the next access instead of running it on every
        // change notification.
        PeripheralManager.getInstance().notifyGroupsChange();
    }

    @Override
    public boolean hasUiElement(UiElement uiElement) {
        ensureDisplayList();
        // Matches by equals, while the overload below matches by id.
        return mDisplayList.contains(uiElement);
    }

    @Override
    public boolean hasUiElement(long id) {
        ensureDisplayList();
        for (UiElement ui : mDisplayList) {
            if (ui.getId() == id) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void addUiElement(UiElement uiElement) {
        ensureDisplayList();
        mDisplayList.add(uiElement);
        saveStateOnGateway();
    }

    @Override
    public void addUiElementAtPosition(UiElement uiElement, int position) {
        ensureDisplayList();
        // Position may equal the size to append; anything outside 0..size is ignored without
        // saving.
        if (position < 0 || position > mDisplayList.size()) {
            return;
        }
        mDisplayList.add(position, uiElement);
        saveStateOnGateway();
    }

    @Override
    public void removeUiElement(UiElement uiElement) {
        ensureDisplayList();
        mDisplayList.remove(uiElement);
        saveStateOnGateway();
    }

    @Override
    public void replaceDisplayList(List<UiElement> newList) {
        ensureDisplayList();
        mDisplayList.clear();
        mDisplayList.addAll(newList);
        saveStateOnGateway();
    }

    @Override
    public void removeUiElementById(long uiElementId) {
        ensureDisplayList();
        // Removes every element with that id, and saves even when nothing matched.
        for (Iterator<UiElement> iterator = mDisplayList.iterator(); iterator.hasNext(); ) {
            UiElement uiElement = iterator.next();
            if (uiElement.getId() == uiElementId) {
                iterator.remove();
            }
        }
        saveStateOnGateway();
    }

    @Override
    public void removeUiElementAtPosition(int position) {
        ensureDisplayList();
        // Unlike insertion, removal needs a position strictly below the size.
        if (position < 0 || position >= mDisplayList.size()) {
            return;
        }
        mDisplayList.remove(position);
        saveStateOnGateway();
    }

    @Override
    public List<UiElement> getDisplayList() {
        ensureDisplayList();
        // Returns the internal list itself, not a copy.
        return mDisplayList;
    }

    @Override
    public int getInvisibleUiElementCount() {
        ensureDisplayList();
        int result = 0;
        for (UiElement element : mDisplayList) {
            // Only siren elements are counted as invisible.
            if (element.getType() == UiElementType.SIREN) {
                result++;
            }
        }
        return result;
    }

    @Override
    public boolean updateFrom(List<AppProtocol.PbGroupElement> remoteData) {
        // Always reports a change without comparing against the previous definition; the actual
        // rebuild waits for ensureDisplayList.
        mRemoteDefinition = remoteData;
        onMembersChanged();
        return true;
    }

    @Override
    public boolean involvesPeripheral(IPeripheral peripheral) {
        ensureDisplayList();
        for (UiElement element : mDisplayList) {
            if (element.involvesPeripheral(peripheral)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean involvesRule(IRule rule) {
        ensureDisplayList();
        for (UiElement element : mDisplayList) {
            if (element.involvesRule(rule)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ensures the display list is up to date.
     */
    private void ensureDisplayList() {
        if (mDisplayListDirty) {
            // Create list from new definition.
            List<UiElement> remoteList = getRemoteUiList();
            // An empty or missing definition just clears the list without querying paired
            // peripherals.
            if (remoteList.isEmpty()) {
                mDisplayList.clear();
                mDisplayListDirty = false;
            } else {
                // Localy remove missing/unpaired peripherals.
                List<IPeripheral> pairedPeripheralList
                        = PeripheralManager.getInstance().filterPeripherals(PeripheralFilters.CONDITION_ISPAIRED);
                // Paired peripherals go into a hash set so the containsAll check for each element
                // uses hash lookups.
                Set<IPeripheral> pairedPeripherals = Sets.newHashSet(pairedPeripheralList);
                for (ListIterator<UiElement> iterator = remoteList.listIterator();
                        iterator.hasNext(); ) {
                    UiElement uiElement = iterator.next();
                    if (uiElement.needsToBeRemoved()) {
                        iterator.remove();
                        continue;
                    }
                    Collection<IPeripheral> involvedPeripherals = uiElement.getInvolvedPeripherals();
                    // Only peripheral elements with at least one unpaired peripheral are replaced;
                    // a null replacement removes the element, otherwise the replacement takes its
                    // slot.
                    if (UiElementType.isPeripheralUiElement(uiElement.getType()) &&
                            !pairedPeripherals.containsAll(involvedPeripherals)) {
                        uiElement = replaceUiElement(uiElement, pairedPeripherals);
                        if (uiElement == null) {
                            iterator.remove();
                            continue;
                        }
                        iterator.set(uiElement);
                    }
                    // Checked on the element now at this slot, after any replacement; a rule
                    // element whose rules resolve to none is dropped.
                    if (UiElementType.isRuleUiElement(uiElement.getType()) &&
                            uiElement.getInvolvedRules().isEmpty()) {
                        iterator.remove();
                    }
                }
                // Update needed display list.
                // For simplicity we replace the whole list
                mDisplayList.clear();
                mDisplayList.addAll(remoteList);
                mDisplayListDirty = false;
            }
        }
    }

    /**
     * Finds the first involved peripheral missing from the available set, asks for a replacement
     * without it, recurses on that replacement and then stops the loop. Example: an element on A
     * and B, both unpaired, becomes one without A, then one without B; a null at any step is
     * returned as null, and an element with nothing missing comes back unchanged.
     */
    private UiElement replaceUiElement(UiElement uiElement,
            Collection<IPeripheral> availablePeripherals) {
        Collection<IPeripheral> involvedPeripherals = uiElement.getInvolvedPeripherals();
        for (IPeripheral peripheral : involvedPeripherals) {
            if (!availablePeripherals.contains(peripheral)) {
                // Try to get a replacement without the missing peripheral.
                // Result can be null.
                uiElement = uiElement.getReplacementWithoutPeripheral(peripheral);
                if (uiElement != null) {
                    // Replacement may still involve missing peripherals, so check again.
                    uiElement = replaceUiElement(uiElement, availablePeripherals);
                }
                break;
            }
        }
        return uiElement;
    }

    /**
     * Fetch UI Element list from remote.
     *
     * @return UI Element list.
     */
    private List<UiElement> getRemoteUiList() {
        final List<UiElement> result;
        if (mRemoteDefinition == null) {
            result = Lists.newArrayList();
        } else {
            result = Lists.newArrayListWithCapacity(mRemoteDefinition.size());
            for (AppProtocol.PbGroupElement element : mRemoteDefinition) {
                final String type = element.getType();
                final long id;
                // Definitions without an id get a random one, so such an element gets a new id on
                // each rebuild.
                if (element.hasId()) {
                    id = element.getId();
                } else {
                    id = UiElement.randomId();
                }
                final List<String> params = element.getParamList();
                UiElement uiElement = UiElementFactory.create(type, params, id);
                // Types the factory cannot build are logged and skipped, so the display list can
                // be shorter than the definition.
                if (uiElement != null) {
                    result.add(uiElement);
                } else {
                    LOG.d("Could not create UiElement type:%s params:%s", type, params.toString());
                }
            }
        }
        return result;
    }

    /**
     * Move one element from this group to another group at the given position.
     */
    @Override
    public void moveUiElementToOtherGroupAtPosition(UiElement uiElement, IGroup newGroup, int at) {
        // The element is removed and this group saved before insertion into newGroup; if newGroup
        // ignores the position, as GroupSynced does outside 0..size, the element ends up in
        // neither group.
        removeUiElementById(uiElement.getId());
        newGroup.addUiElementAtPosition(uiElement, at);
    }

    @Override
    public int getUiElementPosition(UiElement uiElement) {
        ensureDisplayList();
        // Gives -1 when the element is absent, as indexOf does.
        return mDisplayList.indexOf(uiElement);
    }

    @Override
    public int getUiElementPosition(long id) {
        ensureDisplayList();
        for (int i = 0; i < mDisplayList.size(); i++) {
            if (mDisplayList.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public long getOrder() {
        return mOrder;
    }

    @Override
    public void updateOrder(long order) {
        // Changes only the local value; it reaches the gateway with the next saveStateOnGateway.
        mOrder = order;
    }
}
