/*
 * Static helpers for the Android screens: color math and per-type header colors, the "only on
 * local gateway" and version-mismatch dialogs, dialog header filling, the group name dialog, pixel
 * and bar-height lookups, and battery display. Apart from two static flags and the menu-key field
 * changed by alwaysShowOverflowMenu, the methods act only on the arguments passed in. The flags
 * record whether a version-too-old dialog was built. The get...Dialog builders set them, the
 * is...Popuped methods read them, and resetVersionTooOldDialogFlags clears both so callers may
 * build those dialogs again.
 */
package com.raltatro.athome.center.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.model.IBatteryV2Feature;
import com.raltatro.athome.center.model.IGroup;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.TimedValue;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.wizard.GroupManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public final class UIUtils {
    
    // Set the alpha value of disabled view to 0.3
    public static final float DISABLED_ICON_ALPHA = 0.3f;
    
    // keep track of popup dialogs
    private static boolean mApplicationTooOldDialogPopuped = false;
    /**
     * Set by getGatewayTooOldDialog when the dialog is built, not when it is shown; only
     * resetVersionTooOldDialogFlags sets it back to false.
     */
    private static boolean mGatewayTooOldDialogPopuped = false;
    
    /**
     * Maps each battery level to its label string resource. updateBatteryStatus looks up only
     * HIGH, MEDIUM, LOW and CRITICAL; UNKNOWN goes through its default branch and shows "--"
     * instead.
     */
    private static final Map<IBatteryV2Feature.BatteryLevel, Integer> BatteryStatus = new HashMap<IBatteryV2Feature.BatteryLevel, Integer>();
    static {
        BatteryStatus.put(IBatteryV2Feature.BatteryLevel.BATTERY_LEVEL_HIGH, R.string.battery_high);
        BatteryStatus.put(IBatteryV2Feature.BatteryLevel.BATTERY_LEVEL_MEDIUM, R.string.battery_medium);
        BatteryStatus.put(IBatteryV2Feature.BatteryLevel.BATTERY_LEVEL_LOW, R.string.battery_low);
        BatteryStatus.put(IBatteryV2Feature.BatteryLevel.BATTERY_LEVEL_CRITICAL, R.string.battery_critical);
        BatteryStatus.put(IBatteryV2Feature.BatteryLevel.BATTERY_LEVEL_UNKNOWN, R.string.battery_unknown);
    }
    
    /**
     * After this, both is...Popuped checks return false until one of the dialog builders runs
     * again.
     */
    public static void resetVersionTooOldDialogFlags() {
        mApplicationTooOldDialogPopuped = false;
        mGatewayTooOldDialogPopuped = false;
    }
    
    /**
     * Calculate a desaturated color, given a color and a saturation factor
     * (<1 for less saturation, >1 for more saturation) .
     *
     * @param color The color as a hex value
     * @param factor The saturation factor (<1 for less saturation, >1 for more saturation)
     * @return The desaturated by-factor hex color
     */
    public static int getDesaturatedColor(int color, float factor) {
        // Only the saturation component is scaled, so hue and brightness stay the same. Example: a
        // color with saturation 0.8 and factor 0.5 comes back with saturation 0.4.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv); //convert the hexcolor into a
                                      //hsv color and return a float[3] with hsv values
        hsv[1] = hsv[1]*factor; //change the saturation of the color
        // Color.HSVToColor(float[]) returns an opaque color, so any alpha in the input color is
        // not carried over.
        return Color.HSVToColor(hsv); //convert back to a hex
    }

    /**
     * Returns true when the weighted luminance of the color is above the threshold.
     *
     * @param argbColor Color argument like red = 0x00FF0000
     */
    public static boolean isBright(int argbColor) {
        // Uses the familiar 0.299/0.587/0.114 luma weights on 0–255 channels, so the sum runs from
        // 0 to 255 and alpha is ignored. Example: yellow (255,255,0) gives 76.2 + 149.7 = 225.9,
        // which is above 200, so it is bright; pure green gives 149.7, which is not.
        float testLuminance = 0.299f*Color.red(argbColor)
                + 0.587f*Color.green(argbColor)
                + 0.114f*Color.blue(argbColor);
        float threshold = 200.0f;
        return testLuminance > threshold;
    }
    
    /**
     * Converts the HSV values to an opaque color first, then applies the same threshold of 200.
     */
    public static boolean isBright(float[] hsv) {
        return isBright(Color.HSVToColor(hsv));
    }

    /**
     * Every type not listed falls through to the common sensor color, so a new PeripheralType
     * without a case here gets that color.
     */
    public static int getColorResId(PeripheralType type) {
        switch (type) {
            case SIREN_TAG:
                return R.color.sha_color_siren;
            case PRESENCE_BALL:
            case CAMERA_BALL:
            case LOCAL_CAMERA:
            case FOSCAM_CAM:
            case MOTION_TAG:
            case RF433_PIR:
                return R.color.sha_color_presence;
            case LOCAL_WEATHER:
            case WEATHER_TAG:
            case RF433_WEATHER:
            case RF433_SHUTTER:
            case RFY_SHUTTER:
                return R.color.sha_color_weather;
            case SWITCH_TAG:
            case COLOR_BULB:
            case BULB:
            case RF433_PLUG:
            case RFY_PLUG:
            case RF433_REMOTE_CONTROL:
                return R.color.sha_color_switch;
            default:
                return R.color.sha_color_common_sensor;
        }
    }
    
    /**
     * The inputs are concatenated as given. Example: ("Off", "#FF0000") gives "<font
     * color='#FF0000'>Off</font>".
     */
    public static String changeSubStringColorWithHtml(String subString, String rgbChannel) {
        String start = "<font color='"+rgbChannel+"'>";
        String end = "</font>";
        return start + subString + end;
    }
    
    public static void showOnlyAvailableOnGatewayToast(Context context) {
        Toast.makeText(context, R.string.only_avaliable_on_local_gateway_toast, Toast.LENGTH_LONG).show();
    }
    
    public static void showOnlyAvailableOnGatewayDialog(Context context, int titleId) {
        AlertDialog dialog = getOnlyAvailableOnGatewayDialog(context, titleId);
        dialog.show();
    }
    
    /**
     * Resource ids are positive, so passing 0 builds the dialog with no title. The OK button has
     * no listener and only closes the dialog.
     */
    public static AlertDialog getOnlyAvailableOnGatewayDialog(Context context, int titleId) {
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        if (titleId > 0) {
            adb.setTitle(titleId);
        }
        adb.setMessage(R.string.only_avaliable_on_local_gateway_toast);
        adb.setPositiveButton(android.R.string.ok, null);
        return adb.create();
    }
    
    /**
     * The flag is set as soon as the dialog is built, before anyone shows it. A later
     * isApplicationTooOldDialogPopuped check returns true even if show was never called. The
     * positive button opens this app's store page.
     */
    public static AlertDialog getApplicationTooOldDialog(final Context context) {
        mApplicationTooOldDialogPopuped = true;
        return new AlertDialog.Builder(context)
                .setTitle(R.string.gateway_meraki_ver_diff_dialog_title)
                .setMessage(R.string.gateway_meraki_ver_diff_dialog_center)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.gateway_meraki_ver_diff_dialog_go, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openHAcenterPageOnGooglePlay(context);
                    }
                })
                .create();
    }
    
    public static boolean isApplicationTooOldDialogPopuped() {
        return mApplicationTooOldDialogPopuped;
    }
    
    public static AlertDialog getGatewayTooOldDialog(final Context context) {
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(R.string.gateway_ver_diff_dialog_title);
        
        // With a local gateway, the user is offered a link to the gateway app's store page.
        // Without one, the dialog only informs and has a single OK button.
        if (HomeManager.hasLocalGateway(context)) {
            adb.setMessage(R.string.gateway_ver_diff_dialog_with_local_gateway);
            adb.setNegativeButton(android.R.string.cancel, null);
            adb.setPositiveButton(R.string.gateway_ver_diff_dialog_go, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openGatewayPageOnGooglePlay(context);
                }
            });
        } else {
            adb.setMessage(R.string.gateway_ver_diff_dialog_without_local_gateway);
            adb.setNegativeButton(android.R.string.ok, null);
        }
        
        // Set on both branches, whichever message was chosen.
        mGatewayTooOldDialogPopuped = true;
        return adb.create();
    }
    
    public static boolean isGatewayTooOldDialogPopuped() {
        return mGatewayTooOldDialogPopuped;
    }
    
    public static void openHAcenterPageOnGooglePlay(Context context) {
        // The market scheme is handled by the Play Store app. FLAG_ACTIVITY_NEW_TASK lets
        // startActivity work when the context passed in is not an Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.raltatro.athome.center"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    public static void openGatewayPageOnGooglePlay(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.raltatro.athome.gateway"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    /**
     * The header view must contain sha_dialog_icon, sha_dialog_title, sha_dialog_subtitle and
     * sha_dialog_header. If an id is missing, findViewById returns null and the chained call
     * throws.
     */
    public static void buildDialogRuleHeader(Context context, View dialogHeader, IRule rule) {
        ((ImageView) dialogHeader.findViewById(R.id.sha_dialog_icon)).setImageResource(R.drawable.rule_icon);
        ((TextView) dialogHeader.findViewById(R.id.sha_dialog_title)).setText(rule.getName());
        ((TextView) dialogHeader.findViewById(R.id.sha_dialog_subtitle)).setText(R.string.rule);
        
        int headerColor = context.getResources().getColor(R.color.sha_color_rules);
        dialogHeader.findViewById(R.id.sha_dialog_header).setBackgroundColor(headerColor);
    }
 
    /**
     * Fills the dialog header with the accessory's icon, name, type and type color
     * @param dialogHeader
     * @param peripheral
     */
    public static void buildDialogAccessoryHeader(Context context, View dialogHeader, IPeripheral peripheral) {
        ((ImageView) dialogHeader.findViewById(R.id.sha_dialog_icon)).setImageDrawable(peripheral.getIcon(context));
        ((TextView) dialogHeader.findViewById(R.id.sha_dialog_title)).setText(peripheral.getName());
        // The type drives both the subtitle text and, through getColorResId, the header
        // background, so the header matches the color used for that type elsewhere.
        PeripheralType type = peripheral.getType();
        ((TextView) dialogHeader.findViewById(R.id.sha_dialog_subtitle)).setText(type.getDisplayName(context));
        
        int headerColor = context.getResources().getColor(UIUtils.getColorResId(type));
        dialogHeader.findViewById(R.id.sha_dialog_header).setBackgroundColor(headerColor);
    }
    
    /**
     * Variant for when only a type and a name are at hand. The icon is the type's default image
     * rather than a peripheral's own icon.
     */
    public static void buildDialogAccessoryHeader(Context context, View dialogHeader, PeripheralType type, String name) {
        ((ImageView) dialogHeader.findViewById(R.id.sha_dialog_icon)).setImageResource(PeripheralType.getImageIdByType(type));
        
        ((TextView) dialogHeader.findViewById(R.id.sha_dialog_title)).setText(name);
        ((TextView) dialogHeader.findViewById(R.id.sha_dialog_subtitle)).setText(type.getDisplayName(context));
        
        int headerColor = context.getResources().getColor(UIUtils.getColorResId(type));
        dialogHeader.findViewById(R.id.sha_dialog_header).setBackgroundColor(headerColor);
    }
    
	/**
	 * A null group makes the dialog create a new group; a non-null group is renamed. The adapter
	 * may be null.
	 */
	public static void showGroupCreateOrEditDialog(final Context context, final IGroup group, final BaseAdapter adapter) {
		final EditText editText = new EditText(context);
		editText.setSingleLine(true);
		
		if (group != null) {
	        // Selecting the current name lets the first keystroke replace it.
	        editText.setText(group != null ? group.getDisplayName(context) : "");
	        editText.selectAll();
		}
	        
        // A positive button with an empty listener is still needed so the dialog creates the
        // button. Its click handling is replaced below.
        final AlertDialog editDialog = new AlertDialog.Builder(context)
        .setTitle(R.string.group_name)
        .setView(editText)        
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {                               
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .create();
        
        // getButton returns the button only after show(), so the replacement listener must be set
        // after this call.
        editDialog.show();
        
        // Replace the default listener so the dialog stays open on invalid input
        editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (group == null) {
                	String newName = new String(editText.getText().toString());
                    // The duplicate check runs before the empty check. Either failure only sets an
                    // error on the field and leaves the dialog open.
                    if (PeripheralManager.getInstance().hasGroupCaseInsensitive(newName)) {
                    	editText.setError(context.getString(R.string.group_name_exists));
                    } else if(newName == null || newName.trim().equals("")) {
                        editText.setError(context.getString(R.string.group_empty));
                    } else {
                        PeripheralManager.getInstance().createGroupOnGateway(newName);
                        editDialog.dismiss();
                    }
                } else {
                    String newName = new String(editText.getText().toString());
                    // A name equal to the group's own current name, ignoring case, is not treated
                    // as a duplicate. This lets case-only renames such as "kitchen" to "Kitchen"
                    // pass.
                    if (PeripheralManager.getInstance().hasGroupCaseInsensitive(newName)
                            && !newName.equalsIgnoreCase(group.getDisplayName(context))) {
                        editText.setError(context.getString(R.string.group_name_exists));
                    } else if (newName == null || newName.trim().equals("")) {
                        editText.setError(context.getString(R.string.group_empty));
                    } else {
                        GroupManager.renameGroup(group, newName);
                        editDialog.dismiss();
                    }   
                }
                
                // Runs on every click, including clicks that only set an error.
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            }
        });
        
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
           @Override
            public boolean onEditorAction(TextView v, int actionId,  KeyEvent event) {
                boolean handled = false;
                // The keyboard's Done action goes through the same validation as tapping OK. Other
                // actions return false, so the default handling applies.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    editDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    handled = true;
                }
                return handled;
            }
        });
	}
	
    
    /**
     * Keeps everything after the first " - ", and only when the string also contains a dot
     * somewhere. Example: "ABC - 1.2.3" gives " (v1.2.3)", with a leading space. A null, empty or
     * non-matching string gives "".
     */
    public static String getAccessoryVersion(IPeripheral accessory) {
        String swVersion = accessory.getSwVersion();
        String result = "";
        if(swVersion != null && !swVersion.equals("") && swVersion.contains(" - ") && swVersion.contains(".")){
            // Adding 3 skips the three characters of " - ".
            int start = swVersion.indexOf(" - ")+3;
            int end = swVersion.length();
            if(end >= start){
                result = " (v" + swVersion.substring(start, end) + ")";
            }
        }
    
        return result;
    }
    
    public static int getActionBarHeight(Context context) {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // Returns 0 when the theme does not define actionBarSize. complexToDimensionPixelSize
        // converts the theme dimension into pixels for this display.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                    context.getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }
    
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0
        // when it is absent, and the height stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    
    /**
     * Clears ViewConfiguration's private static sHasPermanentMenuKey by reflection, so the
     * overflow button is shown even on devices with a hardware menu key. The change applies to the
     * whole process. Returns false if the field cannot be found or set, and true otherwise.
     */
    public static boolean alwaysShowOverflowMenu(Activity activity) {
        boolean result = true;
        try {
            ViewConfiguration config = ViewConfiguration.get(activity);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null){
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
    
    public static void forceProgressToWhite(ProgressBar progressBar) {
        // Tint the indeterminate drawable white on Lollipop and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && progressBar != null) {
            // SRC_IN keeps the drawable's shape and alpha and replaces its color with opaque
            // white. Nothing changes below Lollipop or for a null bar.
            progressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        }
    }
    
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel for positive values. Example: at
        // density 1.5, 3dp gives 4.5 + 0.5 = 5.0, so 5 px instead of 4.
        return (int) (dpValue * scale + 0.5f);
    }
    
    /**
     * There are three display states. With no BATTERYV2 feature, the icon is dimmed and the text
     * is blank. With the feature but no reading, the text shows "--". With a reading, the icon and
     * label are picked by level.
     */
    public static void updateBatteryStatus(Context context, ImageView iconView, TextView statusView, IPeripheral peripheral) {
        int imgId = R.drawable.battery_high_white;
        IBatteryV2Feature.BatteryLevel levelStatus;
        String statusText = "--";

        if (peripheral.getFeature(FeatureType.BATTERYV2) != null) {
            // Alpha is reset to 1 because an earlier call on the same view may have dimmed it to
            // DISABLED_ICON_ALPHA.
            iconView.setAlpha(1.0f);
            IBatteryV2Feature battery = (IBatteryV2Feature) peripheral.getFeature(FeatureType.BATTERYV2);
            TimedValue<IBatteryV2Feature.BatteryLevel> levelValue = battery.getLevel();
            if (levelValue != null) {
                levelStatus = levelValue.getValue();
                switch (levelStatus) {
                case BATTERY_LEVEL_HIGH:
                    imgId = R.drawable.battery_high_white;
                    statusText = context.getString(UIUtils.BatteryStatus.get(levelStatus));
                    break;
                case BATTERY_LEVEL_MEDIUM:
                    imgId = R.drawable.battery_medium_white;
                    statusText = context.getString(UIUtils.BatteryStatus.get(levelStatus));
                    break;
                case BATTERY_LEVEL_LOW:
                    imgId = R.drawable.battery_low_white;
                    statusText = context.getString(UIUtils.BatteryStatus.get(levelStatus));
                    break;
                case BATTERY_LEVEL_CRITICAL:
                    imgId = R.drawable.battery_critical_white;
                    statusText = context.getString(UIUtils.BatteryStatus.get(levelStatus));
                    break;
                // UNKNOWN and any other level show the high icon with "--".
                default:
                    imgId = R.drawable.battery_high_white;
                    statusText = "--";
                    break;
                }
                iconView.setImageResource(imgId);
                statusView.setText(statusText);
            } else {
                // The icon image is left as it was; only its alpha was reset above.
                statusView.setText("--");
            }
        } else {
            iconView.setAlpha(UIUtils.DISABLED_ICON_ALPHA);
            // Three spaces, not "--", mark a peripheral that has no battery feature at all.
            statusView.setText("   ");
        }
    }
}
