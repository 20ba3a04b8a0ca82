/*
 * Gives a peripheral its list icon, its three list-row view factories and a main view chosen from
 * its features. The icon is loaded from a drawable resource on the first call that needs it. The
 * accessory, connection-quality and firmware-update factories are built once per peripheral and
 * handed out as they are. getUiContents checks the features in a fixed order and adds one view
 * helper for each match. createDefaultUiElement goes through buildElement, which wraps that list
 * in a single-peripheral element that builds its view from the first helper only. Subclasses pass
 * their construction parameters, the home and an icon resource id.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.constants.UiElementType;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.ui.AccessoryItem;
import com.raltatro.athome.center.ui.ButtonPeripheralUi;
import com.raltatro.athome.center.ui.CameraPeripheralUi;
import com.raltatro.athome.center.ui.ColorBulbPeripheralUi;
import com.raltatro.athome.center.ui.ConnectionQualityItem;
import com.raltatro.athome.center.ui.FirmwareUpdateItem;
import com.raltatro.athome.center.ui.MagneticSwitchPeripheralUi;
import com.raltatro.athome.center.ui.MotionPeripheralUi;
import com.raltatro.athome.center.ui.PresencePeripheralUi;
import com.raltatro.athome.center.ui.RF433ReplayPeripheralUi;
import com.raltatro.athome.center.ui.RfyPeripheralUi;
import com.raltatro.athome.center.ui.SirenPeripheralUi;
import com.raltatro.athome.center.ui.SwitchPeripheralUi;
import com.raltatro.athome.center.ui.WeatherPeripheralUi;
import com.raltatro.athome.center.ui.managedview.ManagedView;
import com.raltatro.athome.center.ui.managedview.ManagedViewFactory;
import com.raltatro.athome.center.utils.CollectionUtils;
import com.raltatro.athome.center.utils.Logger;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class BaseUiPeripheral extends BasePeripheral {

	private static final Logger LOG = Logger.getInstance("BaseUiPeripheral");

	/**
	 * Each of the three row factories returns the enclosing peripheral as its cache key, so the
	 * key is the same for all three and identifies the peripheral rather than the kind of row.
	 */
	private final ManagedViewFactory mAccessoryUi = new ManagedViewFactory() {

		@Override
		public Object getCacheKey() {
			return BaseUiPeripheral.this;
		}

		@Override
		public ManagedView createNewManagedView(Context context) {
			return new AccessoryItem(context, BaseUiPeripheral.this);
		}
	};

	private final ManagedViewFactory mConnectionQualityUi = new ManagedViewFactory() {

		@Override
		public Object getCacheKey() {
			return BaseUiPeripheral.this;
		}

		@Override
		public ManagedView createNewManagedView(Context context) {
			return new ConnectionQualityItem(context, BaseUiPeripheral.this);
		}
	};

	private final ManagedViewFactory mFirmwareUpdateUi = new ManagedViewFactory() {

		@Override
		public Object getCacheKey() {
			return BaseUiPeripheral.this;
		}

		@Override
		public ManagedView createNewManagedView(Context context) {
			return new FirmwareUpdateItem(context, BaseUiPeripheral.this);
		}
	};

	/**
	 * Cached drawable. It is filled by the first getIcon call made while the resource id is
	 * positive, and stays null otherwise.
	 */
	private Drawable mIcon;
	private final int mIconResource;

	public BaseUiPeripheral(IPeripheralInternal.ConstructionParameters ctorParams, Home home, int icon) {
		super(ctorParams, home);
		mIconResource = icon;
	}

	@Override
	public Drawable getIcon(Context context) {
		// A resource id of zero or less means no icon: every call returns null and resources are
		// never read. Once the drawable is loaded, later calls ignore the context they are given
		// and return the cached one.
		if (mIcon == null && mIconResource>0) {
			mIcon = context.getResources().getDrawable(mIconResource);
		}
		return mIcon;
	}

	@Override
	public UiElement createDefaultUiElement(long pos) {
		LOG.d("creating new UiElement for Peripheral: %s", getName());
		return buildElement(pos);
	}

	@Override
	public ManagedViewFactory getAccessoryListUi() {
		return mAccessoryUi;
	}

	@Override
	public ManagedViewFactory getConnectionQualityListUi() {
		return mConnectionQualityUi;
	}

	@Override
	public ManagedViewFactory getFirmwareUpdateListUi() {
		return mFirmwareUpdateUi;
	}

	/**
	 * Each call builds a new list, and a peripheral can match several blocks. For example, one
	 * with SWITCH and MOTION gives [switch, motion], and the default element uses only the switch
	 * view. The list is empty when no block matches.
	 */
	@Override
	public Collection<PeripheralViewFactoryHelper>  getUiContents() {
		// Switch UI
		List<PeripheralViewFactoryHelper> result = Lists.newArrayList();

		// order of apparition = order on the contents result, first features has more priority than the following one.
		if (hasFeature(FeatureType.SWITCH)) {
			// Each helper is given this peripheral, and the view it creates reads the peripheral
			// back through getPeripheral().
			result.add(new PeripheralViewFactoryHelper(this) {
				@Override
				public ManagedView createNewManagedView(Context context, UiElement element) {
					return new SwitchPeripheralUi(context, element, getPeripheral());
				}
			});
		}
		if (hasFeature(FeatureType.SIREN)) {
			result.add(new PeripheralViewFactoryHelper(this) {
				@Override
				public ManagedView createNewManagedView(Context context, UiElement element) {
					return new SirenPeripheralUi(context, element, getPeripheral());
				}
			});
		}
		// Weather UI
		if (hasFeature(FeatureType.HUMIDITY) && hasFeature(FeatureType.TEMPERATURE)) {
			// Both humidity and temperature are required, so a peripheral with only one of them
			// gets no weather view.
			result.add(new PeripheralViewFactoryHelper(this) {
				@Override
				public ManagedView createNewManagedView(Context context, UiElement element) {
					return new WeatherPeripheralUi(context, element, getPeripheral());
				}
			});
		}
		// Presence UI
		if (hasFeature(FeatureType.PRESENCE)) {
			result.add(new PeripheralViewFactoryHelper(this) {
				@Override
				public ManagedView createNewManagedView(Context context, UiElement element) {
					return new PresencePeripheralUi(context, element, getPeripheral());
				}
			});
		}
		// Motion UI
		if (hasFeature(FeatureType.MOTION)) {
			result.add(new PeripheralViewFactoryHelper(this) {
				@Override
				public ManagedView createNewManagedView(Context context, UiElement element) {
					return new MotionPeripheralUi(context, element, getPeripheral());
				}
			});
		}
		// Play Button UI
		if (hasFeature(FeatureType.BUTTON) && getType() != PeripheralType.RF433_REMOTE_CONTROL) {
			// BUTTON alone is not enough. RF433 remote controls are excluded here, so they can
			// only match the later blocks.
			result.add(new PeripheralViewFactoryHelper(this) {
				@Override
				public ManagedView createNewManagedView(Context context, UiElement element) {
					return new ButtonPeripheralUi(context, element, getPeripheral());
				}
			});
		}
		// Magnetic switch UI
		if (hasFeature(FeatureType.MAGNETICSWITCH)) {
			result.add(new PeripheralViewFactoryHelper(this) {
				@Override
				public ManagedView createNewManagedView(Context context, UiElement element) {
					return new MagneticSwitchPeripheralUi(context, element, getPeripheral());
				}
			});
		}
		// Camera ball UI
		if (hasFeature(FeatureType.PICTURE) || hasFeature(FeatureType.VIDEO)) {
			// Either picture or video on its own is enough for the camera view.
			result.add(new PeripheralViewFactoryHelper(this) {
				@Override
				public ManagedView createNewManagedView(Context context, UiElement element) {
					return new CameraPeripheralUi(context, element, getPeripheral());
				}
			});
		}
		// RF Replay UI
		if (hasFeature(FeatureType.RF433REPLAY)) {
			result.add(new PeripheralViewFactoryHelper(this) {
				@Override
				public ManagedView createNewManagedView(Context context, UiElement element) {
					return new RF433ReplayPeripheralUi(context, element, getPeripheral());
				}
			});
		}
		// Rfy UI
		if (hasFeature(FeatureType.RFY)) {
			result.add(new PeripheralViewFactoryHelper(this) {
				@Override
				public ManagedView createNewManagedView(Context context, UiElement element) {
					return new RfyPeripheralUi(context, element, getPeripheral());
				}
			});
		}
		// Color bulb UI
		if (hasFeature(FeatureType.DIMMER) && hasFeature(FeatureType.RGBCOLOR)) {
			// Both DIMMER and RGBCOLOR are required, so a dimmer without color adds nothing here.
			result.add(new PeripheralViewFactoryHelper(this) {
				@Override
				public ManagedView createNewManagedView(Context context, UiElement element) {
					return new ColorBulbPeripheralUi(context, element, getPeripheral());
				}
			});
		}

		return result;
	}

	private UiElement buildElement(long pos) {

		// The list is taken once, when the element is built. The element's view comes from this
		// captured list, so features that change afterwards do not change which view it creates.
		final Collection<PeripheralViewFactoryHelper> contents = getUiContents();
		if(contents.isEmpty()) {
			// With no matching feature, no element is made, and callers of createDefaultUiElement
			// receive null.
			return null;
		}
		else {
			// The element covers exactly one peripheral uid, has the DEFAULT type and is placed at
			// pos.
			return new SinglePeripheralUiElement(UiElementType.DEFAULT, Collections.singletonList(getUid()), pos) {
				@Override
				public ManagedView createNewManagedView(Context context) {
					// Only the first helper, the one with the highest priority, is used, and the
					// element itself is passed to the view it builds.
					return CollectionUtils.getFirst(contents).createNewManagedView(context, this);
				}
			};
		}
	}
}
