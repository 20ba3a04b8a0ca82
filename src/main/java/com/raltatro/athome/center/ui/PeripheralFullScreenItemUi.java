/*
 * Full-screen fragment for one or more peripherals that tints a background view by online status.
 * onCreate resolves peripherals from the uids in its arguments and registers as their update
 * listener, and that registration lasts until onDestroy, across any view recreation. After the
 * view is inflated with the first peripheral's name, setBackgroundViews maps peripherals to
 * background views, and updateBackgroundColor colors each mapped view, then again on every
 * peripheral update. The details menu posts a request on GlobalEventBus. showFullScreenItemUi
 * fills in arguments and an animation start rectangle before handing another full-screen item to
 * MainActivity.
 */
package com.raltatro.athome.center.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatro.athome.center.MainActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.event.AccessoryDetailsRequest;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.event.PeripheralDetailsRequest;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.PeripheralUpdateListener;
import com.raltatro.athome.center.model.UiElement;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Representation of the fullscreen UI for peripherals.
 */
public class PeripheralFullScreenItemUi extends BaseFullScreenItemUi
        implements PeripheralUpdateListener {

    public static final String TAG = "PeripheralFullScreenItemUi";

    public static final String KEY_PERIPHERAL_UID = "periph_uid";
    public static final String KEY_PERIPHERAL_UID_ARRAY = "periph_uid_array";

    private static final String KEY_HAS_OPTIONS_MENU = "has_options_menu";

    /**
     * Filled once in onCreate; it keeps only the peripherals that resolved to non-null, in
     * argument order.
     */
    protected final List<IPeripheral> mPeripherals = new ArrayList<IPeripheral>();
    /**
     * Only peripherals with an entry here get their background colored; setBackgroundViews maps
     * just the first one.
     */
    protected final HashMap<IPeripheral, View> mBackgrounds = new HashMap<IPeripheral, View>();

    protected int mBackgroundColorOnline;
    protected int mBackgroundColorOffline;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The menu flag is saved in onSaveInstanceState and restored here, and it defaults to
        // shown.
        final boolean hasOptionsMenu = savedInstanceState != null ? savedInstanceState
                .getBoolean(KEY_HAS_OPTIONS_MENU, true) : true;
        setHasOptionsMenu(hasOptionsMenu);

        // Arguments are required; the red defaults apply only when a color key is missing.
        final Bundle args = getArguments();
        mBackgroundColorOnline = args.getInt("bgcolor_online", Color.RED);
        mBackgroundColorOffline = args.getInt("bgcolor_offline", Color.RED);
        // A non-empty single uid takes precedence; the uid array is read only when that key is
        // absent or empty.
        final String uid = args.getString(KEY_PERIPHERAL_UID, "");
        if (!uid.isEmpty()) {
            final IPeripheral p = PeripheralManager.getInstance().getPeripheralByUid(uid);
            if (p != null) {
                mPeripherals.add(p);
            } else {
                // Unknown uids are logged and skipped, so mPeripherals can end up empty.
                Log.e(TAG, "Caution, get null peripheral for uid=" + uid);
            }
        } else
        {
            final String[] uids = args.getStringArray(KEY_PERIPHERAL_UID_ARRAY);
            if (uids != null) {
                for (String auid : uids) {
                    final IPeripheral p = PeripheralManager.getInstance().getPeripheralByUid(auid);
                    if (p != null) {
                        mPeripherals.add(p);
                    } else {
                        Log.e(TAG, "Caution, get null peripheral for uid=" + auid);
                    }
                }
            }
        }

        // Registered for the fragment's whole life and matched by the unregister loop in
        // onDestroy.
        for (IPeripheral periph : mPeripherals) {
            periph.registerPeripheralUpdateListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_HAS_OPTIONS_MENU, hasOptionsMenu());
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Backgrounds must be mapped before the loop, since updateBackgroundColor ignores
        // peripherals that have no mapped view.
        setBackgroundViews(view);

        for (IPeripheral p : mPeripherals) {
            updateBackgroundColor(p);
        }

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        for (IPeripheral periph : mPeripherals) {
            periph.unregisterPeripheralUpdateListener(this);
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_peripheral_fullscreen, container, false);

        final TextView name = (TextView) mView.findViewById(R.id.peripheral_name);
        if (!mPeripherals.isEmpty() && mPeripherals.get(0) != null) {
            name.setText(mPeripherals.get(0).getName());
        } else {
            name.setText("");
        }

        // An empty click listener makes the root view clickable, so taps on it are consumed here
        // instead of reaching views behind it.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Nothing to do
            }
        });

        return mView;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items added by the activity or by other fragments, so only this fragment's menu
        // shows.
        menu.clear();
        inflater.inflate(R.menu.peripheral_fullscreen_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean flag;
        switch (item.getItemId()) {
            case R.id.peripheral_menu_details:
                // Several peripherals go out together as a PeripheralDetailsRequest and a single
                // one as an AccessoryDetailsRequest. With none, nothing is posted, yet the item is
                // still reported as handled.
                if (mPeripherals.size() > 1) {
                    GlobalEventBus.post(new PeripheralDetailsRequest(mPeripherals));
                } else if (!mPeripherals.isEmpty()) {
                    GlobalEventBus.post(new AccessoryDetailsRequest(
                            mPeripherals.get(0)));
                }
                flag = true;
            break;
            default:
                flag = super.onOptionsItemSelected(item);
            break;
        }
        return flag;
    }

    @Override
    public void onPeripheralUpdate(final IPeripheral peripheral) {
        Log.d(TAG, "onPeripheralUpdate " + peripheral);

        updateBackgroundColor(peripheral);
    }

    protected void setBackgroundViews(final View rootView) {
        final View bg = rootView.findViewById(R.id.peripheral_detail_background);

        if (!mPeripherals.isEmpty() && mPeripherals.get(0) != null) {
            mBackgrounds.put(mPeripherals.get(0), bg);
        }
    }

    protected void updateBackgroundColor(final IPeripheral peripheral) {
        final View background = mBackgrounds.get(peripheral);
        if (background != null) {
            // A peripheral without a status counts as offline, as does any status other than
            // ONLINE.
            final boolean showOnline = peripheral.hasStatus()
                    && peripheral.getStatus() == IPeripheral.Status.ONLINE;
            background
                    .setBackgroundColor(showOnline ? mBackgroundColorOnline
                            : mBackgroundColorOffline);
        }
    }

    /**
     * Display height minus the status and action bars; for example, 1920 - 75 - 168 = 1677 pixels.
     */
    protected int getWindowHeight() {
        final DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels - UIUtils.getStatusBarHeight(getActivity())
                - UIUtils.getActionBarHeight(getActivity());
    }

    protected void showFullScreenItemUi(BaseFullScreenItemUi fullScreenItem,
            final IPeripheral peripheral, final View view) {
        final Bundle args = fullScreenItem.getArguments();
        // Existing arguments are left untouched. Otherwise new ones carry this fragment's colors,
        // the peripheral uid and the id of a freshly created default UI element.
        if (args == null) {
            final Bundle newArgs = new Bundle();
            newArgs.putInt("bgcolor_online", mBackgroundColorOnline);
            newArgs.putInt("bgcolor_offline", mBackgroundColorOffline);
            newArgs.putString(KEY_PERIPHERAL_UID, peripheral.getUid());
            newArgs.putLong("ui_element_id", peripheral.createDefaultUiElement(UiElement.randomId()).getId());
            fullScreenItem.setArguments(newArgs);
        }

        final int[] locations = new int[2];
        view.getLocationOnScreen(locations);
        final int left = locations[0];
        final int right = left + view.getWidth();
        // Top is measured from below the status and action bars. A view at screen y 500 with bars
        // of 75 and 168 gives top 257, and with a height of 150 gives bottom 407.
        final int top = locations[1] - UIUtils.getStatusBarHeight(getActivity())
                - UIUtils.getActionBarHeight(getActivity());
        final int bottom = top + view.getHeight();
        fullScreenItem.setStartPositionForAnimation(left, top, right, bottom);

        ((MainActivity) getActivity()).showFullscreenDetails(fullScreenItem);
    }
}
