/*
 * Android list adapter that shows rule elements as rows, or a single placeholder row when the list
 * is empty. getView binds each row through a cached ViewHolder. It fills the room label from the
 * peripheral's groups and takes a background color from the element's own color marker or else
 * from its RuleElementCategory. It then tints text and icon for contrast and renders the HTML
 * description. The count, item, view-type and enablement methods all test emptiness the same way,
 * so the placeholder row stays consistent across them.
 */
package com.raltatro.athome.center.ui.ruleeditor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IRuleElement;
import com.raltatro.athome.center.model.IRuleElementConfigurable;
import com.raltatro.athome.center.utils.StringUtils;
import com.raltatro.athome.center.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RuleElementAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;

	protected final Context mContext;

	/**
	 * Held by reference from the constructor and its size is read on every call, so the list's
	 * current contents decide each result.
	 */
	protected List<? extends IRuleElement> mRuleElements;

    /**
     * Read only while binding, so a change affects rows bound afterwards; this class does not
     * refresh visible rows itself.
     */
    private boolean mHideRoomName = false;

	private final int mEmptyTextResId;

    /**
     * Selects the picker row layout instead of the normal one; being final, every recycled view
     * came from the same layout.
     */
    final boolean mForPicker;

	public RuleElementAdapter(Context context, List<? extends IRuleElement> ruleElements, int emptyTextResId, boolean forPicker) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		mRuleElements = ruleElements;
		mEmptyTextResId = emptyTextResId;
        mForPicker = forPicker;
	}

    public void hideRoomName(boolean hide) {
        mHideRoomName = hide;

    }

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getCount() {
		// An empty list still yields one row, the placeholder: 0 elements give 1, 3 elements give
		// 3.
		return mRuleElements.size() == 0 ? 1 : mRuleElements.size();
	}

	@Override
	public Object getItem(int position) {
		// Null for the placeholder row, so callers must not assume a rule element comes back.
		return mRuleElements.size() == 0 ? null : mRuleElements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// -1 is the framework's ignore value, so the placeholder view is not recycled as
		// convertView for an element row.
		return mRuleElements.size() == 0 ? -1 : 1;
	}

	@Override
	public boolean isEnabled(int position) {
		// Keeps the placeholder row from being clicked or selected.
		return mRuleElements.size() == 0 ? false : super.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mRuleElements.size() == 0) {
			// list is empty
			TextView tv = (TextView) mInflater.inflate(R.layout.row_empty, parent, false);
			// The message comes from the string resource supplied at construction.
			tv.setText(mEmptyTextResId);
			convertView = tv;
		} else {
			ViewHolder holder = null;
			if (convertView == null) {
				// Child lookups happen once per new view; the holder stored as tag lets recycled
				// views skip findViewById.
				convertView = mInflater.inflate(mForPicker ? R.layout.item_rule_element_picker : R.layout.item_rule_element, null);
				holder = new ViewHolder();
				holder.container = convertView.findViewById(R.id.container);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.room = (TextView) convertView.findViewById(R.id.room);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.description = (TextView) convertView.findViewById(R.id.description);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			IRuleElement ruleElement = (IRuleElement) getItem(position);

			IPeripheral peripheral = ruleElement.getPeripheral();
			if (peripheral != null) {
				Collection<IGroup> groups = peripheral.getGroups();
				// Group names are joined with the sep_groups string, e.g. two groups give
				// "A<sep>B"; the label is hidden when there are no groups, when there is no
				// peripheral, or after hideRoomName(true).
				if (groups.size() > 0 && !mHideRoomName) {
					ArrayList<String> names = new ArrayList<String>(groups.size());
					for (IGroup g : groups)
						names.add(g.getDisplayName(mContext));
					holder.room.setText(StringUtils.concatStringsWithSeparator(names, mContext.getString(R.string.sep_groups)));
					holder.room.setVisibility(View.VISIBLE);
				} else {
					holder.room.setVisibility(View.GONE);
				}
			} else {
				holder.room.setVisibility(View.GONE);
			}

			// An element's own color marker wins; otherwise the category color is used, e.g.
			// TRIGGER_HUMIDITY maps to WEATHER and R.color.category_weather. getCategory throws
			// for modifier types, so a modifier reaching here without a marker fails.
			int colorMarker = 0;
			Integer c = null;
			if (ruleElement instanceof IRuleElementConfigurable) {
				c = ((IRuleElementConfigurable)ruleElement).getColorMarker();
			}
			if (c != null) {
				colorMarker = c.intValue();
			} else {
				int res = RuleElementCategory.getColorResId(RuleElementCategory.getCategory(ruleElement));
				colorMarker = mContext.getResources().getColor(res);
			}
			holder.setBackgroundColor(colorMarker);

			// Set only when the inflated layout has a view with this id, since findViewById
			// returns null otherwise.
			if (holder.title != null) {
				holder.title.setText(ruleElement.getTitle(mContext));
			}

			String description = ruleElement.getDescription(mContext);
			// The description must be non-null; it is parsed as HTML, and an empty one hides the
			// line.
			if (!description.isEmpty()) {
				holder.description.setText(Html.fromHtml(description));
				holder.description.setVisibility(View.VISIBLE);
			} else {
				holder.description.setVisibility(View.GONE);
			}

			holder.icon.setImageResource(getIconRes(ruleElement));
		}
		return convertView;
	}

	/**
	 * Maps the element type to a small drawable; modifier types and any type without a case keep
	 * -1.
	 */
	private int getIconRes(IRuleElement element) {
		int res = -1;

		switch(element.getElementType()) {
			// ACTIONS
            case ACTION_SWITCH:
                res = R.drawable.mini_lamp;
                break;

			case ACTION_NOTIFY_CLOUD_MESSAGING:
				res = R.drawable.mini_mobile;
				break;

			case ACTION_TAKE_PICTURE:
				res = R.drawable.mini_camera;
				break;

			case ACTION_NOTIFY_MAIL:
				res = R.drawable.mini_mail;
				break;

			case ACTION_SIREN:
				res = R.drawable.mini_siren;
				break;

			case ACTION_RGBCOLOR:
				res = R.drawable.mini_rgb;
				break;

			case ACTION_TASKER_RUN_TASK:
				res = R.drawable.mini_tasker;
				break;

			case ACTION_TAKE_VIDEO:
				res = R.drawable.mini_video;
				break;

			case ACTION_ENABLE_RULE:
				res = R.drawable.mini_rule;
				break;

			case ACTION_PLAY_SOUND:
				res = R.drawable.mini_sound;
				break;

			// The icon depends on the peripheral's type, so the element must have a peripheral;
			// only plug and shutter types are accepted, anything else throws.
			case ACTION_RFY:
				switch (element.getPeripheral().getType()) {
					case RFY_PLUG:
						res = R.drawable.mini_lamp;
						break;
					case RFY_SHUTTER:
						res = R.drawable.mini_shutter;
						break;
					default:
						throw new IllegalArgumentException("Unknown rf433 peripheral type");
				}
				break;

			case ACTION_RF433_REPLAY:
                switch (element.getPeripheral().getType()) {
                    case RF433_PLUG:
                        res = R.drawable.mini_lamp;
                        break;
                    case RF433_SHUTTER:
                        res = R.drawable.mini_shutter;
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown rf433 peripheral type");
				}
                break;
			// TRIGGERS
			case TRIGGER_AVATAR_LOCATION:
				res = R.drawable.mini_avatar;
				break;

			case TRIGGER_BUTTON:
				res = R.drawable.mini_button;
				break;

			case TRIGGER_MAGNET_SWITCH:
				res = R.drawable.mini_door;
				break;

			case TRIGGER_POWER:
				res = R.drawable.mini_lamp;
				break;

			case TRIGGER_HUMIDITY:
				res = R.drawable.mini_humidity;
				break;

			case TRIGGER_MOTION:
				res = R.drawable.mini_people;
				break;

			case TRIGGER_PRESENCE:
				res = R.drawable.mini_presence;
				break;

			case TRIGGER_DATE:
				res = R.drawable.mini_calendar;
				break;

			case TRIGGER_TEMPERATURE:
				res = R.drawable.mini_temp;
				break;

			case TRIGGER_PERIPHERAL_STATUS:
				res = R.drawable.mini_hub;
				break;

			case TRIGGER_INTERVAL:
				res = R.drawable.mini_timer;
				break;

			case MODIFIER_DURATION:
			case MODIFIER_TIME_RANGE:
			case MODIFIER_WEEK_DAY:
				break;

			case TRIGGER_SUNRISE_SUNSET:
				res = R.drawable.mini_awake;
				break;

			case TRIGGER_MANUAL:
				res = R.drawable.mini_button;
				break;

		}

		return res;
	}

	/**
	 * Caches a row's child views; setBackgroundColor writes to container, icon, room and
	 * description, so those must be filled first.
	 */
	static class ViewHolder {
		/**
		 * Shared by all holders; SRC_ATOP paints the icon's opaque pixels in one color while
		 * keeping its transparency.
		 */
		static final ColorFilter blackFilter = new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
		static final ColorFilter whiteFilter = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

		View container;
		ImageView icon;
		TextView room;
		TextView title;
		TextView description;

		public void setBackgroundColor(int color) {
			container.setBackgroundColor(color);
			// Bright backgrounds get black text, a black-tinted icon and the light room icon; dark
			// ones get the white variants, keeping contrast.
			boolean bright = UIUtils.isBright(color);
			int fontColor = bright ? Color.BLACK : Color.WHITE;
			ColorFilter filter = bright ? blackFilter : whiteFilter;
			int roomIcon = bright ? R.drawable.raltatro_at_home_icon_small_light : R.drawable.raltatro_at_home_icon_small;
			icon.setColorFilter(filter);
			room.setCompoundDrawablesWithIntrinsicBounds(roomIcon, 0, 0, 0);
			room.setTextColor(fontColor);
			description.setTextColor(fontColor);
		}
	}
}
