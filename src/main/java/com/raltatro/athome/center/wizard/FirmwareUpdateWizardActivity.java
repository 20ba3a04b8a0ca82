/*
 * Shows the wizard's firmware update screen by placing a FirmwareUpdateFragment in the layout
 * container. The fragment receives the UIDs from the launching Intent as a string array, plus a
 * flag marking that it was started from the wizard. When the activity is recreated, the fragment
 * the FragmentManager already holds under the same tag is reused instead of being built again.
 */
package com.raltatro.athome.center.wizard;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.raltatro.athome.center.BaseFragmentActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.ui.FirmwareUpdateFragment;

import java.util.ArrayList;

public class FirmwareUpdateWizardActivity extends BaseFragmentActivity {

  public static final String EXTRA_UIDS = "uids";

  private static final String TAG = FirmwareUpdateWizardActivity.class.getSimpleName();

  private static final String FRAGMENT_TAG = "FirmwareUpdate";

  private FirmwareUpdateFragment mFirmwareUpdateFragment;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_wizard_firmware_update);

    FragmentManager fm = getSupportFragmentManager();

    // The lookup by tag finds the instance kept across recreation, so that fragment keeps its
    // original arguments and is not rebuilt from the Intent.
    mFirmwareUpdateFragment = (FirmwareUpdateFragment) fm.findFragmentByTag(FRAGMENT_TAG);
    if (mFirmwareUpdateFragment == null) {
      mFirmwareUpdateFragment = new FirmwareUpdateFragment();

      final ArrayList<String> uidList = getIntent().getStringArrayListExtra(EXTRA_UIDS);
      // The list is copied into an array because the arguments carry the UIDs through
      // putStringArray. If the Intent lacks the extra, uidList is null and size() throws.
      String []uids = new String[uidList.size()];
      
      for(int n=0; n<uidList.size(); n++) {
        uids[n] = uidList.get(n);
      }
      
      final Bundle args = new Bundle();
      args.putStringArray("uids", uids);
      args.putBoolean("is_start_from_wizard", true);
      
      mFirmwareUpdateFragment.setArguments(args);
      
      fm.beginTransaction().add(R.id.fragment_firmware_update, mFirmwareUpdateFragment, FRAGMENT_TAG).commit();
    } else {
      fm.beginTransaction().replace(R.id.fragment_firmware_update, mFirmwareUpdateFragment, FRAGMENT_TAG).commit();
    }
  }

}
