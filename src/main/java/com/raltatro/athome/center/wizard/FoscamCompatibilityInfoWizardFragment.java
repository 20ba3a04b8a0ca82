/*
 * Shows a grid of supported camera models, inflating one cell per entry of a static table of icon
 * resource and label. A continue button advances the wizard with the arguments this step received.
 * Back navigation skips the screen.
 */
package com.raltatro.athome.center.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatro.athome.center.R;

public class FoscamCompatibilityInfoWizardFragment extends WizardFragment {

  /**
   * Each entry becomes one grid cell. A label may contain a newline to list several model names
   * under a single icon.
   */
  public static final Item[] sItems = new Item[] {
    new Item(R.drawable.ic_foscam_fi8910w, "FI8910W\nFI9821W"),
    new Item(R.drawable.ic_foscam_fi9804w, "FI9804W"),
    new Item(R.drawable.ic_foscam_fi9826w, "FI9826W"),
    new Item(R.drawable.ic_foscam_fi9808, "FI9808"),
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.wizardfragment_foscam_compatibility_info, null);

    GridLayout gl = (GridLayout) v.findViewById(R.id.grid);

    for (Item item : sItems) {
      View iv = LayoutInflater.from(getActivity()).inflate(R.layout.foscam_compatibility_item, null);
      ((ImageView) iv.findViewById(android.R.id.icon)).setImageResource(item.mIconResId);
      ((TextView) iv.findViewById(android.R.id.text1)).setText(item.mText);
      gl.addView(iv);
    }

    View button = v.findViewById(R.id.continue_btn);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // This step's own arguments are passed on unchanged, so the next step sees the same values
        // this one was given.
        goToNextStep(getArguments());
      }
    });
    return v;
  }

  @Override
  public boolean mustBeSkippedWhenBack() {
    // Returning true makes back navigation pass over this informational screen.
    return true;
  }

  static class Item {
    public final int mIconResId;
    public final String mText;

    public Item(int iconResId, String text) {
      mIconResId = iconResId;
      mText = text;
    }
  }

}
