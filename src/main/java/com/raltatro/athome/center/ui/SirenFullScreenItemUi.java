/*
 * Full-screen view for a siren peripheral that shows only the name of the first peripheral, or an
 * empty name when that entry is null. The root view absorbs clicks, and menu handling is left to
 * the parent class.
 */
package com.raltatro.athome.center.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatro.athome.center.R;

public class SirenFullScreenItemUi extends PeripheralFullScreenItemUi {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_siren_fullscreen, container, false);
        final TextView name= (TextView)mView.findViewById(R.id.item_name);
        // The list must hold at least one entry, since get(0) is read before the null check.
        if(mPeripherals.get(0)!=null)
            name.setText(mPeripherals.get(0).getName());
        else
            name.setText("");
        // Setting a listener makes the root clickable, so it consumes touches and they do not
        // reach views underneath.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clicks are consumed without action
            }
        });
        return mView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
