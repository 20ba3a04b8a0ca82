package com.raltatro.athome.center.wizard;

import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.model.impl.PeripheralManager;

import java.util.ArrayList;
import java.util.List;

public class GroupManager {

  /**
   * Rewrites every group's order as its current list index (0, 1, 2, ...) and saves each group on
   * the gateway one at a time.
   */
  public static void setIncrementalGroupOrder() {
    List<IGroup> result = PeripheralManager.getInstance().getGroups();
    for (int i = 0; i < result.size(); i++) {
      result.get(i).updateOrder(i);
      result.get(i).saveStateOnGateway();
    }
  }

  public static void renameGroup(IGroup group, String newName) {
    // remove the old group
    List<UiElement> uiList = new ArrayList<UiElement>();
    // The display list is copied before deletion so its elements can be re-added to the new group.
    uiList.addAll(group.getDisplayList());
    // The order is read before deletion so the renamed group keeps the same position.
    long order = group.getOrder();
    PeripheralManager peripheralManager = PeripheralManager.getInstance();
    peripheralManager.deleteLocalGroup(group);
    peripheralManager.deleteGroup(group);

    // create the new group
    IGroup newGroup = PeripheralManager.getInstance().getOrCreateGroup(newName);
    newGroup.updateOrder(order);
    for (UiElement ui : uiList) {
      newGroup.addUiElement(ui);
    }
    newGroup.saveStateOnGateway();
  }

  private static void clearGroupsOnGateway() {
    for (IGroup group : PeripheralManager.getInstance().getGroups()) {
      PeripheralManager.getInstance().deleteGroup(group);
    }
  }

  private static void clearLocalGroups() {
    for (IGroup group : PeripheralManager.getInstance().getGroups()) {
      PeripheralManager.getInstance().deleteLocalGroup(group);
    }
  }

  /**
   * The given groups have already been deleted, so only their internal names and display lists are
   * used here. Each group's order is set to its index in the given list.
   */
  private static void recreateAllGroups(List<IGroup> groups) {
    long order = 0;
    for (IGroup group : groups) {
      IGroup newGroup = PeripheralManager.getInstance().getOrCreateGroup(group.getInternalName());
      newGroup.replaceDisplayList(group.getDisplayList());
      newGroup.updateOrder(order++);
      newGroup.saveStateOnGateway();
    }
  }

  /**
   * Clears and re-creates all groups in the given order on the gateway based on a local copy.
   *
   * @param groups A complete list of all groups that should exist on the gateway. Groups not listed
   *               here will be deleted.
   */
  public static void saveGroupOrderOnGateway(List<IGroup> groups) {
    // The gateway is cleared first, then the local groups, then groups are recreated in list
    // order. Groups missing from the list are not recreated.
    clearGroupsOnGateway();
    clearLocalGroups();
    recreateAllGroups(groups);
  }

}
