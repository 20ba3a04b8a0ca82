/*
 * Builds the notification settings screen: sound, vibration, default email subject, a list of
 * configured notification accounts and, when enabled, two gateway alert checkboxes for power
 * detection and low battery. The framework stores local values in shared preferences. The gateway
 * alert values live on the gateway, so changes go out as set requests, and the checkboxes are
 * refreshed from HomeMessageBattery and HomeMessagePower replies. The message listener and account
 * listener are attached between onStart and onStop. The connection event receiver stays on the
 * global event bus from onCreate to onDestroy; when the selected home connects, it enables the
 * alert boxes and re-requests their values.
 */
package com.raltatro.athome.center.preferences;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.provider.Settings;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.event.GlobalEventBus;
import com.raltatro.athome.center.model.INotificationAccount;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.raltatro.athome.center.model.impl.RemoteBool;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.HomeMessage;
import com.raltatro.athome.center.protocol.HomeMessageBattery;
import com.raltatro.athome.center.protocol.HomeMessageHandler;
import com.raltatro.athome.center.protocol.HomeMessagePower;
import com.raltatro.athome.center.utils.AlphaMode;
import com.raltatro.athome.center.utils.UIUtils;
import com.raltatro.athome.lib.protocol.HomeMessageType;
import com.google.common.eventbus.Subscribe;

import java.util.Collection;

/**
 * Notification preferences
 */
public class NotificationPreferencesFragment extends PreferenceFragment
                 implements Preference.OnPreferenceChangeListener, PeripheralManager.NotificationAccountsListener {
    /**
     * With this false, accounts of type "cloudmessaging" are left out of the accounts list.
     */
    private static final boolean SHOW_CLOUD_MESSAGING_VIRTUAL_ACCOUNT = false;
    /**
     * Read once in onCreate. Account click handlers use it to either open configuration or show a
     * gateway-only dialog.
     */
    private boolean mHasLocalGateway;
    /**
     * Gates the alerts category, its message listeners and the get requests sent in onStart and on
     * reconnection.
     */
    private boolean mShowAlertsCategory;

    private HomeMessageHandler mHomeMessageHandler;

    private CheckBoxPreference mNotificationGatewayPowerDetection;
    private CheckBoxPreference mNotificationGatewayBatteryLow;

    /**
     * Last values reported by the gateway. A checkbox is set only when update() reports a change,
     * so repeated identical replies leave it alone.
     */
    private RemoteBool mGatewayPowerDetection = new RemoteBool(false);
    private RemoteBool mGatewayBatteryLow = new RemoteBool(false);

    /**
     * Receives the battery-low and power-detection preference replies registered in onStart and
     * mirrors them into the two checkboxes. The null checks cover the case where the alerts
     * category was removed.
     */
    private HomeMessageHandler.HomeMessageListener mHomeHardwareListener = new HomeMessageHandler.HomeMessageListener() {
        @Override
        public void onMsgReceived(HomeMessage msg) {
            if (msg instanceof HomeMessageBattery) {
                HomeMessageBattery hmb = (HomeMessageBattery)msg;

                if (mGatewayBatteryLow.update(hmb.isBatteryLowEnabled())) {
                    if (mNotificationGatewayBatteryLow != null) {
                        mNotificationGatewayBatteryLow.setChecked(mGatewayBatteryLow.getValue());
                    }
                }

            } else if (msg instanceof HomeMessagePower) {
                HomeMessagePower hmp = (HomeMessagePower)msg;

                if (mGatewayPowerDetection.update(hmp.isPowerDetectionEnabled())) {
                    if (mNotificationGatewayPowerDetection != null) {
                        mNotificationGatewayPowerDetection.setChecked(mGatewayPowerDetection.getValue());
                    }
                }
            }
        }
    };

    /**
     * Connection event receiving class
     */
    private final Object mConnectionEventReceiver = new Object() {
        // Events for homes other than the selected one are ignored. The alert checkboxes can only
        // be changed while the selected home is connected.
        @Subscribe
        public void onHomeStateEvent(Home.HomeStateEvent event) {
            if (event.getHome() == HomeManager.getInstance().getSelectedHome()) {
                Home.ConnectionState state = event.state();
                if (mNotificationGatewayBatteryLow != null) {
                    mNotificationGatewayBatteryLow.setEnabled(state == Home.ConnectionState.STATE_CONNECTED);
                }
                if (mNotificationGatewayPowerDetection != null) {
                    mNotificationGatewayPowerDetection.setEnabled(state == Home.ConnectionState.STATE_CONNECTED);
                }
                // A fresh connection may carry values changed elsewhere, so both preferences are
                // asked for again.
                if (mShowAlertsCategory && state == Home.ConnectionState.STATE_CONNECTED) {
                    // (Re-)get the gateway power and battery status when the gateway has been just connected
                    mHomeMessageHandler.requestGetPowerDetectionPref();
                    mHomeMessageHandler.requestGetBatteryLowPref();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHasLocalGateway = HomeManager.hasLocalGateway(getActivity());
        mShowAlertsCategory = AlphaMode.isGatewayHardwareNotificationEnabled();
        mHomeMessageHandler = HomeMessageHandler.getInstance();

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences_notifications);

        // Initialize summary
        Preference pref = findPreference(Preferences.KEY_NOTIFICATION_SOUND);
        pref.setOnPreferenceChangeListener(this);
        // An unset value parses to an empty Uri, which setNotificationSoundSummary shows as
        // "none".
        Uri value = Uri.parse(pref.getSharedPreferences().getString(Preferences.KEY_NOTIFICATION_SOUND, ""));
        setNotificationSoundSummary(pref, value);

        // Remove notification vibrate preference if the device has no vibrator
        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // On devices without a vibrator the vibrate option is removed from its category.
        if (! v.hasVibrator()) {
            PreferenceCategory notificationCategory = (PreferenceCategory)findPreference("notification_category");
            Preference notificationVibratePreference = notificationCategory.findPreference(Preferences.KEY_NOTIFICATION_VIBRATE);
            notificationCategory.removePreference(notificationVibratePreference);
        }

        PreferenceCategory alertsCategory = (PreferenceCategory)findPreference("alerts_category");
        if (mShowAlertsCategory) {
            // The checkboxes start enabled only if the selected home is already connected. Later
            // connection changes reach them through mConnectionEventReceiver.
            boolean connected = (HomeManager.getInstance().getSelectedHome().state() == Home.ConnectionState.STATE_CONNECTED);

            // Initialize power detection checkbox preference
            mNotificationGatewayPowerDetection = (CheckBoxPreference)alertsCategory.findPreference(Preferences.KEY_NOTIFICATION_GATEWAY_POWER_DETECTION);
            mNotificationGatewayPowerDetection.setEnabled(connected);
            // Until the gateway replies, this shows the RemoteBool starting value rather than the
            // gateway's setting.
            mNotificationGatewayPowerDetection.setChecked(mGatewayPowerDetection.getValue());
            mNotificationGatewayPowerDetection.setOnPreferenceChangeListener(this);

            // Initialize battery low checkbox preference
            mNotificationGatewayBatteryLow = (CheckBoxPreference)alertsCategory.findPreference(Preferences.KEY_NOTIFICATION_GATEWAY_BATTERY_LOW);
            mNotificationGatewayBatteryLow.setEnabled(connected);
            mNotificationGatewayBatteryLow.setChecked(mGatewayBatteryLow.getValue());
            mNotificationGatewayBatteryLow.setOnPreferenceChangeListener(this);
        } else {
            // Remove alerts category
            getPreferenceScreen().removePreference(alertsCategory);
        }

        // Initialize summary of the default subject preference
        pref = findPreference(Preferences.KEY_NOTIFICATION_DEFAULT_EMAIL_SUBJECT);
        pref.setOnPreferenceChangeListener(this);
        String subject = pref.getSharedPreferences().getString(Preferences.KEY_NOTIFICATION_DEFAULT_EMAIL_SUBJECT, "");
        setNotificationDefaultEmailSubject(pref, subject);

        // Registered here and unregistered in onDestroy, so connection events are handled for the
        // whole life of the fragment, not only while it is started.
        GlobalEventBus.register(mConnectionEventReceiver);

    }

    @Override
    public void onStart() {
        super.onStart();

        // Update the list of accounts
        PeripheralManager.getInstance().addNotificationAccountsChangedListener(this);
        // Rebuilt on every start, so accounts added or removed while the screen was stopped are
        // shown.
        fillAccountsList();

        if (mShowAlertsCategory) {
            // Register to get home messages in order to get power and battery low preference value when they have been updated
            mHomeMessageHandler.registerMessageListener(HomeMessageType.HOME_MSG_BATTERY_LOW_PREF, mHomeHardwareListener);
            mHomeMessageHandler.registerMessageListener(HomeMessageType.HOME_MSG_POWER_PREF, mHomeHardwareListener);

            // Get power and battery low preferences value
            mHomeMessageHandler.requestGetPowerDetectionPref();
            mHomeMessageHandler.requestGetBatteryLowPref();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        PeripheralManager.getInstance().removeNotificationAccountsChangedListener(this);

        if (mShowAlertsCategory) {
            // Unregister from the home messages
            mHomeMessageHandler.unregisterMessageListener(HomeMessageType.HOME_MSG_BATTERY_LOW_PREF, mHomeHardwareListener);
            mHomeMessageHandler.unregisterMessageListener(HomeMessageType.HOME_MSG_POWER_PREF, mHomeHardwareListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        GlobalEventBus.unregister(mConnectionEventReceiver);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (Preferences.KEY_NOTIFICATION_SOUND.equals(preference.getKey())) {
            // The ringtone preference supplies its value as a String, which is parsed here exactly
            // as onCreate parses the stored value.
            setNotificationSoundSummary(preference, Uri.parse((String)newValue));
        } else if (Preferences.KEY_NOTIFICATION_DEFAULT_EMAIL_SUBJECT.equals(preference.getKey())) {
            setNotificationDefaultEmailSubject(preference, (String)newValue);
        } else if (Preferences.KEY_NOTIFICATION_GATEWAY_POWER_DETECTION.equals(preference.getKey())) {
            mHomeMessageHandler.requestSetPowerDetectionPref(((Boolean)newValue).booleanValue());
        } else if (Preferences.KEY_NOTIFICATION_GATEWAY_BATTERY_LOW.equals(preference.getKey())) {
            mHomeMessageHandler.requestSetBatteryLowPref(((Boolean)newValue).booleanValue());
        }
        return true;
    }

    /**
     * Fill the notification accounts list
     */
    private void fillAccountsList() {
        PreferenceCategory cat = (PreferenceCategory) getPreferenceScreen().findPreference("configured_accounts");
        // Cleared first so repeated calls from onStart and account-change callbacks rebuild the
        // list without duplicates.
        cat.removeAll();

        Collection<INotificationAccount> accounts = PeripheralManager.getInstance().getNotificationAccounts();
        for (final INotificationAccount account : accounts) {
            // Do not show the cloud messaging notification account
            if (!("cloudmessaging".equals(account.getType())) ||
                    SHOW_CLOUD_MESSAGING_VIRTUAL_ACCOUNT) {
                Preference p = new Preference(getActivity());
                p.setTitle(account.getType());
                p.setSummary(account.getLabel(getActivity()));
                // Each account row shows its type as title and its label as summary.
                p.setIcon(account.getIcon(getResources()));
                p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (mHasLocalGateway) {
                            Intent intent = account.getConfigureActivityIntent();
                            // An account with no configuration activity is silently ignored on
                            // click.
                            if (intent != null) {
                                startActivity(intent);
                            }
                        } else {
                            UIUtils.showOnlyAvailableOnGatewayDialog(getActivity(), R.string.settings_configure_account);
                        }
                        return true;
                    }
                });
                cat.addPreference(p);
            }
        }

        // The "add account" entry is always appended last, after the account rows.
        Preference p = new Preference(getActivity());
        p.setTitle(R.string.pref_cat_notifications_configured_add_title);
        p.setSummary(R.string.pref_cat_notifications_configured_add_desc);
        p.setIcon(android.R.drawable.ic_menu_add);
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (mHasLocalGateway) {
                    Intent intent = new Intent();
                    // Explicit component in the gateway package, started only when a local gateway
                    // is present.
                    intent.setClassName("com.raltatro.athome.gateway", "com.raltatro.athome.gateway.notification.NotificationAddAccount");
                    startActivity(intent);
                } else {
                    UIUtils.showOnlyAvailableOnGatewayDialog(getActivity(), R.string.pref_cat_notifications_configured_add_title);
                }
                return true;
            }
        });
        cat.addPreference(p);
    }

    /**
     * Called when the list of accounts has changed
     */
    @Override
    public void onNotificationAccountsChanged() {
        // Rebuilds the whole list rather than patching single rows.
        fillAccountsList();
    }

    /**
     * Set notification sound summary
     * @param preference Preference to set summary to
     * @param value Notification sound value
     */
    private void setNotificationSoundSummary(Preference preference, Uri value) {
        // Maps a sound URI to a summary. An empty or null value gives "none", the system default
        // notification URI gives "default", and any other URI gives the ringtone title. If
        // RingtoneManager returns no ringtone, the raw URI text is shown instead.
        if (value == null || value.toString().isEmpty()) {
            preference.setSummary(R.string.sound_none);
        } else {
            if (value.equals(Settings.System.DEFAULT_NOTIFICATION_URI)) {
                preference.setSummary(R.string.sound_default);
            } else {
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), value);
                if (ringtone != null) {
                    preference.setSummary(ringtone.getTitle(getActivity()));
                } else {
                    preference.setSummary(value.toString());
                }
            }
        }
    }

    /**
     * Set notification default subject summary
     * @param preference Preference to set summary to
     * @param value Notification default subject value
     */
    private void setNotificationDefaultEmailSubject(Preference preference, String value) {
        // An empty subject clears the summary instead of showing an empty line.
        if (value == null || value.isEmpty()) {
            preference.setSummary(null);
        } else {
            preference.setSummary(value);
        }
    }
}
