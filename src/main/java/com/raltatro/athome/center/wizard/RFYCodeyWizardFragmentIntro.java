/*
 * Shows the intro step of the RFY plug or shutter pairing wizard. It reads "type" and "uid" from
 * the fragment arguments, titles the screen for the two RFY types, and looks up the peripheral by
 * uid. On Next it asks that peripheral to pair, then advances with the same arguments. A second
 * button opens a compatibility list page in an external viewer.
 */
package com.raltatro.athome.center.wizard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.impl.PeripheralManager;

public class RFYCodeyWizardFragmentIntro extends WizardFragment {

    private Button mNextButton;
    private IPeripheral mPeripheral;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_wizard_rfy_intro, container, false);

        TextView title = (TextView)contentView.findViewById(R.id.intro_title);
        // The arguments must carry a serializable PeripheralType under "type"; a null value makes
        // the enum switch below throw NullPointerException.
        PeripheralType type = (PeripheralType)getArguments().getSerializable("type");
        switch (type) {
        case RFY_PLUG:
        case RFY_SHUTTER:
            title.setText(type.getDisplayNameResId());
            break;
        // Any other type keeps the title from the layout.
        default:
            break;
        }

        String uid = getArguments().getString("uid");

        // The peripheral is looked up once, when the view is created, and the click handler reuses
        // this reference.
        mPeripheral = PeripheralManager.getInstance().getPeripheralByUid(uid);

        mNextButton = (Button)contentView.findViewById(R.id.intro_button_next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ismPeripheralthere", String.valueOf(mPeripheral));
                if (mPeripheral != null) {
                    mPeripheral.requestPair();
                }
                // The wizard advances even when no peripheral was found, passing the original
                // arguments on unchanged.
                goToNextStep(getArguments());
            }
        });

        Button compatibilityListLink = (Button)contentView.findViewById(R.id.compatibility_list_link);
        compatibilityListLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.vendor.example/faq/index.php?action=artikel&cat=131&id=287")));
            }
        });

        return contentView;
    }
}
