/*
 * Edits a group's ordered display list in response to drag-and-drop gestures: moving, swapping,
 * deleting, inserting and replacing items, merging items into one multi-item, and splitting a
 * sub-item back out. Most operations copy the incoming list, change the copy and hand it to send,
 * which replaces the group's whole list in one call. Delete and insert instead call the group's
 * per-position methods directly. Every path that changes the group first calls the drag animator's
 * prepare listener with false. Index or type problems are logged and the call returns without
 * changing anything, rather than throwing.
 */
package com.raltatro.athome.center.ui.draganddrop;

import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.model.UiElementFactory;
import com.raltatro.athome.center.ui.managedview.ManagedViewFactory;
import com.raltatro.athome.center.utils.Logger;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class UiElementChangeOrderHelper {

   private static Logger LOG = Logger.getInstance("UiElementChangeOrderRequester");

   /**
    * Casts each factory to UiElement, so the list must hold only UiElement instances. A null group
    * is logged and returns before the listener is notified. The given list fully defines the new
    * order, except for sirens (see below).
    */
   public static void send(IGroup group, List<ManagedViewFactory> uiElements) {
      if (group == null) {
         LOG.e("Can't send update query, group object is null");
      } else {
         UiElementDragAnimator.INSTANCE.notifyOnPrepareChangeGroupContentListener(false);
         List<UiElement> updatedUiElements = Lists.newArrayList();
         for (ManagedViewFactory factory : uiElements) {
            UiElement uiElement = (UiElement) factory;
            updatedUiElements.add(uiElement);
         }
         // Sirens already in the group but absent by id from the given list are appended after the
         // given items, keeping their existing relative order. Callers can therefore pass lists
         // without sirens without losing them, but those sirens end up at the tail.
         for (UiElement uiElement: group.getDisplayList()) {
            // add sirens to keep them
            if (uiElement.getType() == UiElementType.SIREN && !isUiInList(uiElement, uiElements)) {
               updatedUiElements.add(uiElement);
            }
         }
         group.replaceDisplayList(updatedUiElements);
         LOG.d("Ui element list was been replaced on " + group.getInternalName());
      }
   }

   /**
    * Valid positions are 0 to size-1 of uiElements. Removal goes straight to the group, so the
    * siren re-append in send does not apply here.
    */
   public static void deleteUiAtPosition(IGroup group, List<ManagedViewFactory> uiElements, int position) {
      if (uiElements.size() > position && position >= 0) {
         UiElementDragAnimator.INSTANCE.notifyOnPrepareChangeGroupContentListener(false);
         group.removeUiElementAtPosition(position);
         LOG.d("Ui element at position " + position + " was been deleted on " + group.getInternalName());
      } else {
         LOG.e("Can't delete ui at position " + position + ", index out of bound. List size is " + uiElements.size());
      }
   }

   public static void insertUiAtPosition(IGroup group, List<ManagedViewFactory> uiElements,
                                         int position, ManagedViewFactory uiElement) {
      // Position may equal the size, which appends at the end. When the list is empty the size
      // test passes for any non-negative position, so for example size 0 and position 3 is
      // forwarded to the group unchanged.
      if ((uiElements.size() == 0 || uiElements.size() >= position) && position >= 0) {
         UiElementDragAnimator.INSTANCE.notifyOnPrepareChangeGroupContentListener(false);
         group.addUiElementAtPosition((UiElement) uiElement, position);
         LOG.d("A new ui element was inserted at position " + position + " on " + group.getInternalName());
      } else {
         LOG.e("Can't insert ui at position " + position + ", index out of bound. List size is " + uiElements.size());
      }
   }

   /**
    * Turns the item at destPosition into a multi-item holding the dropped element's peripherals as
    * well as its own. subDestPosition chooses where the dropped peripherals go in the target's uid
    * list. Only the target slot is overwritten, and the dropped element is not removed from the
    * list here.
    */
   public static void mergeUiAtPosition(IGroup group, List<ManagedViewFactory> uiElements,
                                        int destPosition, ManagedViewFactory uiElement, int subDestPosition) {
      if (uiElements.size() > destPosition && destPosition >= 0) {
         List<ManagedViewFactory> updatedUiElements = Lists.newArrayList();
         updatedUiElements.addAll(uiElements);
         UiElement oldUiElement = (UiElement) updatedUiElements.get(destPosition);
         UiElement newUiElement = createMultiUi((UiElement) uiElement, oldUiElement, subDestPosition);
         if (newUiElement != null) {
            updatedUiElements.set(destPosition, newUiElement);
            send(group, updatedUiElements);
            LOG.d("A new ui element was be merged to the ui element at position "
                    + destPosition + " on " + group.getInternalName());
         } else {
            LOG.e("Can't merge ui at position, creation of new ui failed");
         }
      } else {
         LOG.e("Can't merge ui at position " + destPosition
                 + ", index out of bound. List size is " + uiElements.size());
      }
   }

   /**
    * Both positions must be valid indices of the current list. Equal positions are logged and
    * nothing is sent or notified.
    */
   public static void changeUiPosition(IGroup group, List<ManagedViewFactory> uiElements,
                                       int deletePosition, int insertPosition) {
      if (uiElements.size() > deletePosition && uiElements.size() > insertPosition
              && deletePosition >= 0 && insertPosition >= 0) {
         // nothing to do if the two position are the same, just exit the function
         if (deletePosition == insertPosition) {
            LOG.d("No need to change ui position, the two positions are the same");
         } else {
            // The item is removed first and then inserted into the shortened list, so it ends at
            // insertPosition in the final list. For example, [A,B,C,D] moving 0 to 2 gives [B,C,D]
            // and then [B,C,A,D].
            List<ManagedViewFactory> updatedUiElements = Lists.newArrayList();
            updatedUiElements.addAll(uiElements);
            ManagedViewFactory uiElement = updatedUiElements.get(deletePosition);
            updatedUiElements.remove(deletePosition);
            updatedUiElements.add(insertPosition, uiElement);
            send(group, updatedUiElements);
            LOG.d("The position of the ui elements at position " + deletePosition + " was been changed to "
                    + insertPosition + " on " + group.getInternalName());
         }
      } else {
         LOG.e("Can't change ui from position " + deletePosition
                 + " to " + insertPosition + ", index out of bound. List size is " + uiElements.size());
      }
   }

   public static void exchangeUiPosition(IGroup group, List<ManagedViewFactory> uiElements, int position1, int position2) {
      if (uiElements.size() > position1 && uiElements.size() > position2
              && position1 >= 0 && position2 >= 0) {
         // nothing to do if the two position are the same, just exit the function
         if (position1 == position2) {
            LOG.d("No need to exchange uis' position, the two positions are the same");
         } else {
            // front holds the larger index and behind the smaller. frontItem is the element found
            // at the smaller index.
            int front = (position1 > position2) ? position1 : position2;
            int behind = (position1 < position2) ? position1 : position2;
            ManagedViewFactory frontItem = uiElements.get(behind);
            ManagedViewFactory behindItem = uiElements.get(front);
            List<ManagedViewFactory> updatedUiElements = Lists.newArrayList();
            updatedUiElements.addAll(uiElements);
            // The larger index is removed first so the smaller one still points at the same
            // element. Re-adding at the smaller index first then restores the larger index. For
            // example, [A,B,C,D] swapping 1 and 3 gives [A,B,C], [A,C], [A,D,C] and finally
            // [A,D,C,B].
            updatedUiElements.remove(front);
            updatedUiElements.remove(behind);
            updatedUiElements.add(behind, behindItem);
            updatedUiElements.add(front, frontItem);
            send(group, updatedUiElements);
            LOG.d("The position of the two ui elements at position " + position1 + " and position "
                    + position2 + " was been exchanged on " + group.getInternalName());
         }
      } else {
         LOG.e("Can't exchange uis' positions at " + position1
                 + " and " + position2 + ", index out of bound. List size is " + uiElements.size());
      }
   }

   /**
    * The i-th position is overwritten by the i-th new element. All positions are bounds-checked
    * before any change, and a null element aborts before send, so the group is never partly
    * updated. With duplicate positions the later entry wins.
    */
   public static void replaceUiBy(IGroup group, List<ManagedViewFactory> uiElements, int[] deletePositions, List<ManagedViewFactory> newElements) {
      for (int i = 0; i < deletePositions.length; i++) {
         if (uiElements.size() <= deletePositions[i] || deletePositions[i] < 0) {
            LOG.e("Can't replace ui at positions " + Arrays.toString(deletePositions)
                    + ", index out of bound. List size is " + uiElements.size());
            return;
         }
      }
      if (deletePositions.length == newElements.size()) {
         List<ManagedViewFactory> updatedUiElements = Lists.newArrayList();
         updatedUiElements.addAll(uiElements);
         for (int i = 0; i < deletePositions.length; i++) {
            // check if new element is null, if yes, just return the function
            if (newElements.get(i) == null) {
               LOG.e("Can't replace ui, element at position " + i + " is null");
               return;
            }
            updatedUiElements.set(deletePositions[i], newElements.get(i));
         }
         send(group, updatedUiElements);
         // Builds a space-separated list of the positions for the log line only.
         String s = "";
         for (int i = 0; i < deletePositions.length; i++) {
            s += deletePositions[i] + " ";
         }
         LOG.d("Ui elements at positions " + s + " were been replaced on " + group.getInternalName());
      } else {
         LOG.e("Can't replace ui, position array's length is not equal to replace list's size");
      }
   }

   /**
    * Wraps the single position and element into one-item collections and reuses the array form,
    * with all its checks.
    */
   public static void replaceUiBy(IGroup group, List<ManagedViewFactory> uiElements, int deletePosition, ManagedViewFactory newElement) {
      int[] deletePositions = {deletePosition};
      List<ManagedViewFactory> newElements = Lists.newArrayListWithCapacity(1);
      newElements.add(0, newElement);
      replaceUiBy(group, uiElements, deletePositions, newElements);
      LOG.d("Ui element at position " + deletePosition + " was been replaced on " + group.getInternalName());
   }

   /**
    * Removes both items and inserts one multi-item built from them where the target stood. The
    * items are read from the original list, so the removals cannot shift which elements are
    * combined.
    */
   public static void combineTwoUi(IGroup group, List<ManagedViewFactory> uiElements,
                                   int fromPosition, int toPosition, int subDestPosition) {
      if (uiElements.size() > fromPosition && uiElements.size() > toPosition
              && fromPosition >= 0 && toPosition >= 0) {
         // nothing to do if the two position are the same, just exit the function
         if (fromPosition == toPosition) {
            LOG.e("Can't combine two ui, from position and the to position are the same");
            return;
         }
         List<ManagedViewFactory> updatedUiElements = Lists.newArrayList();
         updatedUiElements.addAll(uiElements);
         UiElement fromItem = (UiElement) uiElements.get(fromPosition);
         UiElement toItem = (UiElement) uiElements.get(toPosition);
         // The higher index is removed first so the lower index stays valid.
         if (fromPosition > toPosition) {
            updatedUiElements.remove(fromPosition);
            updatedUiElements.remove(toPosition);
         } else {
            updatedUiElements.remove(toPosition);
            updatedUiElements.remove(fromPosition);
         }
         UiElement newItem = createMultiUi(fromItem, toItem, subDestPosition);
         // If from lies before to, removing from shifts the target down by one. For example,
         // [A,B,C,D] combining 0 onto 2 leaves [B,D] and inserts at 1, giving [B,AC,D]. If from
         // lies after to, the target index is unchanged.
         int position = (fromPosition > toPosition) ? toPosition : (toPosition - 1);
         // If creation fails, the edited copy is discarded and neither send nor the listener runs.
         if (newItem != null) {
            updatedUiElements.add(position, newItem);
            send(group, updatedUiElements);
            LOG.d("Ui element at position " + fromPosition + " was been merged to ui element at position "
                    + toPosition + " on " + group.getInternalName());
         } else {
            LOG.e("Can't combine single ui, creation of new ui failed");
         }
      } else {
         LOG.e("Can't combine two uis from position " + fromPosition + " to " + toPosition
                 + ", index out of bound. List size is " + uiElements.size());
      }
   }

   /**
    * Maps peripherals to their uids in iteration order.
    */
   private static List<String> getUidList(Collection<IPeripheral> list) {
      List<String> uidList = Lists.newArrayList();
      for (IPeripheral peripheral: list) {
         uidList.add(peripheral.getUid());
      }
      return uidList;
   }

   /**
    * Returns null when the two items do not map to the same single type, when that type is not
    * combinable, or when the result would exceed four uids. The multi type is taken from
    * fromItem's type.
    */
   private static UiElement createMultiUi(UiElement fromItem, UiElement toItem, int destPosition) {
      UiElement newItem = null;
      UiElementType fromItemType = fromItem.getType();
      UiElementType toItemType = toItem.getType();
      if (UiElementType.getSingleUiElementType(fromItemType) != UiElementType.getSingleUiElementType(toItemType)) {
         LOG.e("Can't create multi ui element, the two item is not the same type");
      } else if (!UiElementType.isCombinableSingleUiElement(UiElementType.getSingleUiElementType(fromItemType))) {
         LOG.e("Can't create multi ui element, the items are not combinable");
      } else {
         String itemType = UiElementType.getMultiUiElementType(fromItemType).type();
         ArrayList<String> uidList = Lists.newArrayList();
         // The target's uids come first. The dragged item's uids are spliced in at destPosition
         // when it is inside the list, and appended otherwise. For example, to=[u1,u2] and
         // from=[u3] give [u1,u3,u2] with destPosition 1, and [u1,u2,u3] with destPosition 5.
         uidList.addAll(getUidList(toItem.getInvolvedPeripherals()));
         if (destPosition < uidList.size()) {
            uidList.addAll(destPosition, getUidList(fromItem.getInvolvedPeripherals()));
         } else {
            uidList.addAll(getUidList(fromItem.getInvolvedPeripherals()));
         }
         if (uidList.size() > 4) {
            LOG.e("Can't create multi ui element, they totally have more than 4 sub items");
         } else {
            // The merged element gets a fresh random id, so it never matches either source by id.
            newItem = UiElementFactory.create(itemType, uidList, UiElement.randomId());
         }
      }
      return newItem;
   }

   /**
    * Linear scan comparing ids, and casts each entry to UiElement.
    */
   private static boolean isUiInList(UiElement uiElement, List<ManagedViewFactory> uiForDisplay) {
      boolean found = false;
      for (ManagedViewFactory factory : uiForDisplay) {
         if (uiElement.getId() == ((UiElement) factory).getId()) {
            found = true;
            break;
         }
      }
      return found;
   }

   /**
    * subPosition is 1-based: valid values run from 1 to the number of peripherals, and entry
    * subPosition-1 is dropped.
    */
   public static void removeSubUiAtPosition(IGroup group, List<ManagedViewFactory> uiElements, int parentPosition, int subPosition) {
      if (uiElements.size() > parentPosition && parentPosition >= 0) {
         List<ManagedViewFactory> updatedUiElements = Lists.newArrayList();
         updatedUiElements.addAll(uiElements);
         List<IPeripheral> subList = Lists.newArrayList();
         UiElement uiElement = (UiElement) updatedUiElements.get(parentPosition);
         subList.addAll(uiElement.getInvolvedPeripherals());
         if (subPosition < 1 || subPosition > subList.size()) {
            LOG.e("Can't remove sub ui at position, sub ui element's index out of bound");
            LOG.e("Can't remove sub ui at position " + subPosition
                    + ", sub index out of bound. Sub list size is " + subList.size());
         } else {
            // if only have one sub item, just call delete function
            if (subList.size() == 1) {
               deleteUiAtPosition(group, updatedUiElements, parentPosition);
            } else {
               String itemType;
               // With two peripherals, the one left reverts to the single type. With more, the
               // multi type is kept, so three uids [a,b,c] with subPosition 2 become a multi of
               // [a,c].
               if (subList.size() == 2) {
                  itemType = UiElementType.getSingleUiElementType(uiElement.getType()).type();
               } else {
                  itemType = uiElement.getType().type();
               }
               List<String> uidList = Lists.newArrayList();
               for (int i = 0; i < subList.size(); i++) {
                  if (i != (subPosition - 1)) {
                     uidList.add(subList.get(i).getUid());
                  }
               }
               // The rebuilt element gets a fresh random id, and on failure nothing is sent.
               UiElement newItem = UiElementFactory.create(itemType, uidList, UiElement.randomId());
               if (newItem != null) {
                  updatedUiElements.set(parentPosition, newItem);
                  send(group, updatedUiElements);
                  LOG.d("Sub item at position " + subPosition + " was been removed of the ui element at position"
                          + parentPosition + " on " + group.getInternalName());
               } else {
                  LOG.e("Can't remove sub ui at position, creation of ui element failed");
               }
            }
         }
      } else {
         LOG.e("Can't remove sub ui at position " + parentPosition
                 + ", index out of bound. List size is " + uiElements.size());
      }
   }
}
