/*
 * Shows a horizontal bar of draggable tiles, one for each UI element type offered by each
 * peripheral that is user-visible and whose status is outside the not-installed set, sorted by
 * name, with an optional rule tile first. A shared instance is set up by create, which looks up
 * the views, sets up the CornerButton and builds the tiles; the other methods rely on those views.
 * Touching a tile feeds a GestureDetector, and either a long press or enough upward scrolling
 * calls startDrag, which starts a platform drag carrying an Intent. The bar slides in from the
 * right while the CornerButton shifts left by the same width. During a drag, onDragStart and
 * onDragFinish slide the bar down and back.
 */
package com.raltatro.athome.center.ui.draganddrop;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.model.peripheralfilter.PeripheralFilters;
import com.raltatro.athome.center.ui.BaseItemUi;
import com.raltatro.athome.center.utils.AlphaMode;
import com.raltatro.athome.center.utils.UIUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Singleton that listens for clicks on the close button and for touches on every tile.
 */
public class UiElementCreationBar implements View.OnClickListener, View.OnTouchListener {

   private LayoutInflater mInflater;
   private LinearLayout mHorizontalList;
   private View mCloseButton;
   /**
    * Rebuilt on each create, in peripheral order; the rule tile is never in this list.
    */
   private List<Item> mCreationBarData;
   private GestureDetector mGestureDetector;
   private Item mDraggedItem; // contains info about the object being dragged
   private View mDraggedView; // reference to the view touched by user
   private View mRuleItemView; // reference to the special item for Rules, when enabled
   /**
    * Created on the first getInstance call and kept, so field values carry over between create
    * calls.
    */
   private static UiElementCreationBar INSTANCE;
   private Context mContext;
   private View mCreationBar;
   /** duration in milliseconds of the animations moving the creation bar out of the way during a drag and back. */
   static final int ANIMATION_DURATION = 100;

   /** This class provides each creation bar items, one per item displayed. */
   private class Item {
      PeripheralType peripheralType;
      /**
       * elementType and peripheralUid stay null for the rule item that startDrag builds.
       */
      UiElementType elementType;
      String peripheralUid;
      /**
       * Set in fillHorizontalList; startDrag compares it by identity with the touched view to find
       * which item is being dragged.
       */
      View view;
   }
   /**
    * GestureDetector reports distanceY as previous Y minus current Y, so moving the finger up adds
    * to mScrollUpDistance. With a threshold of 200, scrolls of 120 then 90 give 210 and start the
    * drag on the second event.
    */
   private GestureDetector.SimpleOnGestureListener mSimpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
         mScrollUpDistance += distanceY;
         // mIsAbleToCreate becomes false inside startDrag, so later scroll events in the same
         // gesture cannot start a second drag until the next ACTION_DOWN.
         if (mScrollUpDistance > mDragToCreateDistance && mIsAbleToCreate) {
            startDrag();
         }
         return super.onScroll(e1, e2, distanceX, distanceY);
      }
      @Override
      public void onLongPress(MotionEvent e) {
         startDrag();
      }
   };

   /**
    * Default in pixels, replaced in create by a dimension resource.
    */
   private int mDragToCreateDistance = 200;
   /** how much does the user has scrolled up on the touched item? */
   private int mScrollUpDistance = 0;
   private boolean mIsAbleToCreate = true;

   public static UiElementCreationBar getInstance() {
      if (INSTANCE == null) INSTANCE = new UiElementCreationBar();
      return INSTANCE;
   }

   /**
    * Must run before the show, dismiss, destroy and drag methods, which use the views looked up
    * here; each call rebuilds the tiles from the current peripherals.
    */
   public void create(FrameLayout root, TextView subtitle) {
      mContext = root.getContext();
      mInflater = LayoutInflater.from(mContext);
      mCreationBar = root.findViewById(R.id.ui_creation_bar_holder);
      mHorizontalList = (LinearLayout) root.findViewById(R.id.ui_creation_bar);
      mCloseButton = root.findViewById(R.id.ui_creation_bar_close);
      mGestureDetector = new GestureDetector(mContext, mSimpleOnGestureListener);
      // getDimensionPixelSize converts the resource to pixels, so the drag threshold scales with
      // screen density.
      mDragToCreateDistance = mContext.getResources().getDimensionPixelSize(R.dimen.drag_to_create_uielement_distance);
      mScrollUpDistance = 0;
      CornerButton.getInstance().create(root, subtitle);
      initCreationBar();
   }

   /**
    * The null check lets this be called before create without failing.
    */
   boolean isCreationBarShowing() {
      return mCreationBar != null && mCreationBar.getVisibility() == View.VISIBLE;
   }

   public void onDragStart() {
      actionBarRetreatAnimation();
   }

   public void onDragFinish() {
      actionBarReturnAnimation();
   }

   /**
    * If the bar is hidden, only the corner button is dismissed; otherwise the bar slides out and
    * the corner button is dismissed when that animation ends.
    */
   public void destroy() {
      if (mCreationBar.getVisibility() == View.GONE) {
         CornerButton.getInstance().dismiss();
      } else {
         dismissCreationBar(false);
      }
   }

   void showCreationBar() {
      if (mCreationBar.getVisibility() != View.VISIBLE) {
         // INVISIBLE, unlike GONE, keeps the bar in layout so it gets a width; VISIBLE is set only
         // when the appear animation ends.
         mCreationBar.setVisibility(View.INVISIBLE);
         final int width = mCreationBar.getWidth(); // if 0, view has not been laid out yet
         // A width of 0 means no layout pass has happened yet; the posted runnable runs later,
         // after layout has given the view its width.
         if (width == 0) {
            mCreationBar.post(new Runnable() {
               @Override
               public void run() {
                  creationBarAppearAnimation(mCreationBar.getWidth());
               }
            });
         } else {
            creationBarAppearAnimation(width);
         }
      }
   }

   /**
    * Slides the bar from x = width to 0 over 300 ms while the corner button moves by -width over
    * the same time. With a width of 600, the bar starts 600 px to the right and the button ends
    * 600 px further left, so both move together.
    */
   private void creationBarAppearAnimation(int width) {
      // appear from right
      long animationDuration = 300;
      Animation creationBarAppearAnimation = new TranslateAnimation(
            width, 0, 0, 0);
      creationBarAppearAnimation.setDuration(animationDuration);
      creationBarAppearAnimation.setInterpolator(new DecelerateInterpolator());
      creationBarAppearAnimation.setAnimationListener(new Animation.AnimationListener() {
         @Override
         public void onAnimationStart(Animation animation) {}
         @Override
         public void onAnimationRepeat(Animation animation) {}
         @Override
         public void onAnimationEnd(Animation animation) {
            mCreationBar.setVisibility(View.VISIBLE);
            CornerButton.getInstance().setSubtitle(1);
         }
      });
      mCreationBar.startAnimation(creationBarAppearAnimation);
      CornerButton.getInstance().moveTo(-width, animationDuration);
   }

   /**
    * Reverse of the appear animation; it does nothing if the bar is already GONE. showCornerToggle
    * is true from the close button, which keeps the corner button, and false from destroy, which
    * dismisses it after the slide.
    */
   private void dismissCreationBar(final boolean showCornerToggle) {
      if (mCreationBar.getVisibility() != View.GONE) {

         int width = mCreationBar.getWidth();
         int animationDuration = 300;

         Animation creationBarDismissAnimation = new TranslateAnimation(
               0, width,
               0, 0);
         creationBarDismissAnimation.setDuration(animationDuration);
         creationBarDismissAnimation.setInterpolator(new DecelerateInterpolator());
         creationBarDismissAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
               mCreationBar.setVisibility(View.GONE);
               if (!showCornerToggle) {
                  CornerButton.getInstance().dismiss();
               }
               CornerButton.getInstance().setSubtitle(0);
            }
         });
         mCreationBar.startAnimation(creationBarDismissAnimation);
         // Undoes the -width shift applied by moveTo in creationBarAppearAnimation.
         CornerButton.getInstance().returnFrom(-width, animationDuration);
      }
   }

   /**
    * Makes one Item for each peripheral and element type pair, so a peripheral offering two
    * element types gets two tiles.
    */
   private void initCreationBar() {

      mCreationBarData = new ArrayList<Item>();

      Collection<IPeripheral> peripherals = PeripheralManager.getInstance()
            .filterPeripheralsNegative(
                  PeripheralFilters.CONDITION_IN_STATUS_SET,
                  IPeripheral.Status.SET_NOT_INSTALLED)
            .filter(PeripheralFilters.CONDITION_IS_VISIBLE_TO_USER)
            .sort_2(PeripheralFilters.ORDER_PERIPHERAL_NAME);

      for (IPeripheral p : peripherals) {
         List<UiElementType> elements = UiElementType.getUiElementTypeForPeripheral(p);
         for (UiElementType type : elements) {

            // sirens are not offered in the creation bar
            if (type == UiElementType.SIREN) continue;

            Item item = new Item();
            item.peripheralType = p.getType();
            item.elementType = type;
            item.peripheralUid = p.getUid();
            mCreationBarData.add(item);
         }
      }

      fillHorizontalList(mCreationBarData);
      // The close button is the only view given this class as its click listener.
      mCloseButton.setOnClickListener(this);
   }

   /**
    * The rule tile is not stored in mCreationBarData; mRuleItemView keeps it so startDrag can
    * recognize it.
    */
   private void addRuleItem(int width) {
      // add an item specifically for rules
      View v = mInflater.inflate(R.layout.ui_creation_bar_item, null);
      v.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT));
      ImageView centerImage = (ImageView) v.findViewById(R.id.ui_creation_bar_item_center_image);
      ImageView logoImage = (ImageView) v.findViewById(R.id.ui_creation_bar_item_logo);
      TextView name = (TextView) v.findViewById(R.id.ui_creation_bar_item_name);
      centerImage.setImageResource(R.drawable.image_card_front);
      logoImage.setImageResource(R.drawable.ic_logo_rule);
      logoImage.setBackgroundColor(mContext.getResources().getColor(R.color.main_element_orange));
      name.setText(R.string.rule_name);
      v.setOnTouchListener(this);

      mHorizontalList.addView(v);
      mRuleItemView = v;
   }

   /**
    * Clears the list, then adds the rule tile first when the alpha flag allows it and at least one
    * user-visible rule exists, then one tile per item. Each tile shows the peripheral type icon, a
    * logo for the element type on the peripheral type's color, and the peripheral name.
    */
   private void fillHorizontalList(List<Item> items) {
      mHorizontalList.removeAllViews();

      int width = mContext.getResources().getDimensionPixelSize(R.dimen.ui_element_width);
      final boolean ruleIsEnabled = AlphaMode.isRuleUiElementEnabled() && !PeripheralManager.getInstance().getUserVisibleRules().isEmpty();

      if (ruleIsEnabled) addRuleItem(width);

      for (Item item : items) {
         View v = mInflater.inflate(R.layout.ui_creation_bar_item, null); // pass child null, as it will be added later
         v.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT));
         item.view = v;
         ImageView centerImage = (ImageView) v.findViewById(R.id.ui_creation_bar_item_center_image);
         ImageView logoImage = (ImageView) v.findViewById(R.id.ui_creation_bar_item_logo);
         TextView name = (TextView) v.findViewById(R.id.ui_creation_bar_item_name);

         // used for color and logo
         int bgColorId = UIUtils.getColorResId(item.peripheralType);

         int iconResId = PeripheralType.getImageIdByType(item.peripheralType, false);
         int logoId;
         // Several element types share one logo. MULTI types and any type not listed throw, which
         // aborts building the whole list.
         switch(item.elementType) {
         case SWITCH:
         case RF433_PLUG:
         case RFY_PLUG:
         case BULB:
         case COLOR_BULB:
            logoId = R.drawable.image_outlet; break;
         case RF433_SHUTTER:
         case RFY_SHUTTER:
            logoId = R.drawable.image_shutter; break;
         case DOOR:
            logoId = R.drawable.image_door; break;
         case PRESENCE:
            logoId = R.drawable.image_presence; break;
         case MOTION:
            logoId = R.drawable.image_motion; break;
         case CAMERA:
            logoId = R.drawable.image_cam; break;
         case POWER:
            logoId = R.drawable.image_pmeter; break;
         case SIREN:
            logoId = R.drawable.image_speaker; break;
         case WEATHER:
            logoId = R.drawable.image_tphm; break;
         case MULTI_DOOR:
         case MULTI_PRESENCE:
         case MULTI_SWITCH:
         case MULTI_WEATHER:
            throw new IllegalArgumentException("Should not get MULTI element type here, only the basic ones!");
         default:
            throw new IllegalArgumentException("Should not get default case! There is probably a new case to add in this switch!");
         }

         centerImage.setImageResource(iconResId);
         logoImage.setImageResource(logoId);
         logoImage.setBackgroundColor(mContext.getResources().getColor(bgColorId));
         // Looks the peripheral up again by uid to get its current name.
         name.setText(PeripheralManager.getInstance().getPeripheralByUid(item.peripheralUid).getName());

         v.setOnTouchListener(this);
         mHorizontalList.addView(v);
      }
   }

   @Override
   public void onClick(View v) {
      switch (v.getId()) {
      case R.id.ui_creation_bar_close:
         dismissCreationBar(true);
         break;
      }
   }

   @Override
   public boolean onTouch(View v, MotionEvent event) {
      // ACTION_DOWN starts a new gesture: it re-enables creation, resets the scroll total and
      // records the touched tile. Returning true consumes the event, so the later move events also
      // reach this listener and the detector.
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
         mIsAbleToCreate = true;
         mScrollUpDistance = 0;
         mDraggedView = v;
      }
      mGestureDetector.onTouchEvent(event);
      return true;
   }

   /**
    * Finds the Item whose view is the touched tile; the rule tile gets a new Item with only its
    * view set. Nothing happens if no item matches.
    */
   private void startDrag() {
      // don't come back once a drag has been started
      mIsAbleToCreate = false;
      mDraggedItem = null;

      for (Item item : mCreationBarData) {
         if (item.view == mDraggedView) {
            mDraggedItem = item;
            break;
         }
      }

      if (AlphaMode.isRuleUiElementEnabled() && mDraggedView == mRuleItemView) {
         // handle specific Rule item
         mDraggedItem = new Item();
         mDraggedItem.view = mRuleItemView;
      }

      if (mDraggedItem != null) {
         final View draggedView = mDraggedItem.view;

         // "data" will be the Intent object that describes the data to drop.
         // Here, the bundle holds a custom flag to make it easier to identify the data being dragged,
         // and the UI type that will be created
         Intent data = new Intent();
         // For the rule item, element_type is null and element_uids is an empty list; otherwise
         // the list holds the one peripheral uid.
         data.putExtra("element_type", mDraggedItem.elementType);
         data.putExtra("dragged_item_type", BaseItemUi.DRAGGED_ITEM_TYPE_NEW);
         ArrayList<String> uuids = Lists.newArrayList();
         if (mDraggedItem.peripheralUid != null) {
            uuids.add(mDraggedItem.peripheralUid);
         }
         data.putStringArrayListExtra("element_uids", uuids);

         // The dragged view is passed as the drag's local state, so these tags go with it
         // alongside the ClipData.
         if (mDraggedItem.elementType != null) {
            draggedView.setTag(R.id.ui_element_elementtype_tag, mDraggedItem.elementType.type());
         } else {
            // The rule item has no element type, so the tag is set to null.
            draggedView.setTag(R.id.ui_element_elementtype_tag, null);
         }
         draggedView.setTag(R.id.dragged_uielement_peripheral_uids_tag, uuids);

         ClipData dragData = ClipData.newIntent("intent", data);

         // Instantiates the drag shadow builder.
         View.DragShadowBuilder myShadow = new View.DragShadowBuilder(draggedView);

         // Starts the drag
         draggedView.startDrag(dragData,  // the data to be dragged
               myShadow,  // the drag shadow builder
               draggedView,      // the dragged view as local state
               0          // flags
         );
      }
   }

   /**
    * Slides the bar down by its own height in ANIMATION_DURATION ms. setFillAfter keeps it there
    * while its visibility stays VISIBLE, so isCreationBarShowing remains true for the return
    * animation.
    */
   private void actionBarRetreatAnimation() {
      if (isCreationBarShowing()) {
         int height = mCreationBar.getHeight();
         TranslateAnimation animation = new TranslateAnimation(0, 0, 0, height);
         animation.setFillAfter(true);
         animation.setDuration(ANIMATION_DURATION);
         mCreationBar.startAnimation(animation);
      }
   }

   private void actionBarReturnAnimation() {
      if (isCreationBarShowing()) {
         int height = mCreationBar.getHeight();
         // Starts from the offset left by the retreat animation and moves back to 0.
         TranslateAnimation animation = new TranslateAnimation(0, 0, height, 0);
         animation.setFillAfter(true);
         animation.setDuration(ANIMATION_DURATION);
         mCreationBar.startAnimation(animation);
      }
   }
}
