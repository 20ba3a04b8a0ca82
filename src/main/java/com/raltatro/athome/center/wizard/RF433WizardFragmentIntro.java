/*
 * Shows the introduction for an RF433 peripheral wizard and sets the title from the type argument.
 * Next forwards the arguments unchanged, and another button opens a compatibility page. The
 * peripheral named by the "uid" argument is kept so it can be dropped when the wizard goes back
 * past this step.
 */
package com.raltatro.athome.center.wizard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.impl.IRF433Peripheral;
import com.raltatro.athome.center.model.impl.PeripheralManager;

public class RF433WizardFragmentIntro extends WizardFragment {

    private Button mNextButton;
    private IRF433Peripheral mPeripheral;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_wizard_generic_intro, container, false);

        TextView title = (TextView) view.findViewById(R.id.title);
        PeripheralType type = (PeripheralType) getArguments().getSerializable("type");
        // Plug and shutter both use the type's display name. For any other type the title keeps
        // whatever the layout defines.
        switch(type){
            case RF433_PLUG: //plug
                title.setText(type.getDisplayNameResId());
                break;
            case RF433_SHUTTER: //blind
                title.setText(type.getDisplayNameResId());
                break;
        }

        mNextButton = (Button) view.findViewById(R.id.next);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextStep(getArguments());
            }
        });

        Button compatibilityListLink = (Button) view.findViewById(R.id.compatibility_list);
        compatibilityListLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page is opened through an ACTION_VIEW intent, which the system hands to an
                // app that can show web content.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/faq/index.php?action=artikel&cat=131&id=287")));
            }
        });

        //Peripheral to drop when going back
        loadPeripheral();

        return view;
    }

    /**
     * The peripheral is kept only when the manager returns an IRF433Peripheral for the uid.
     * Otherwise the field stays null and cleanPrevious drops nothing.
     */
    private void loadPeripheral(){
        if(mPeripheral==null){

            String uid = getArguments().getString("uid");
            IPeripheral p = PeripheralManager.getInstance().getPeripheralByUid(uid);
            if (p instanceof IRF433Peripheral) {
                mPeripheral = (IRF433Peripheral) p;
            }
        }
    }

    /**
     * Relies on onCreateView having already run loadPeripheral; before that mPeripheral is null
     * and no drop is requested.
     */
    @Override
    public void cleanPrevious(){
        //Drop the peripheral
        if(mPeripheral!=null){
            mPeripheral.requestDrop();
        }
    }
}
