/*
 * Declares an ordered group of UiElements belonging to a Home, with lookups, inserts, removals and
 * moves addressed by element, by long id or by list position. The group also carries its own order
 * value, an internal name and a Context-dependent display name. It reports whether it involves a
 * given peripheral or rule, and can save its state on the gateway.
 */
package com.raltatro.athome.center.model;

import android.content.Context;

import com.raltatro.athome.center.protocol.Home;

import java.util.List;

public interface IGroup {
    public Home getHome();

    public boolean hasUiElement(UiElement e);

    public boolean hasUiElement(long id);

    public int getUiElementPosition(UiElement e);

    public int getUiElementPosition(long id);

    public void addUiElement(UiElement uiElement);

    public void addUiElementAtPosition(UiElement uiElement, int position);

    public void moveUiElementToOtherGroupAtPosition(UiElement e, IGroup group, int position);

    public void removeUiElement(UiElement e);

    public void removeUiElementAtPosition(int position);

    public void removeUiElementById(long id);

    public String getInternalName();

    public long getOrder();

    public String getDisplayName(Context context);

    public int getInvisibleUiElementCount();

    public boolean involvesPeripheral(IPeripheral peripheral);

    public boolean involvesRule(IRule rule);

    public void saveStateOnGateway();

    public List<UiElement> getDisplayList();

    public void updateOrder(long position);

    /**
     * completely replace the display list with argument
     */
    public void replaceDisplayList(List<UiElement> newDisplayList);
}
