/*
 * Shows RF433 brands as a grid of clickable cells and, on a click, chooses the plug or shutter
 * peripheral type for the next wizard step. onCreateView refills the static SECTIONS list from
 * SORTED_SET and waits for a global layout, where the column count is derived from the container
 * width. populateTypeChooseList then builds a TableLayout from TypeChoiceAdapter views, each
 * tagged with a ViewHolder. onClick reads the brand from that tag: REGULAR_SET brands map to RF433
 * types and the others to RFY types. choose checks for a local gateway and uses the fragment's
 * "type" argument to pick the plug or shutter value for the result, or the hint dialog to show.
 */
package com.raltatro.athome.center.wizard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.PeripheralType;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.utils.UIUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class RF433TypeChoiceWizardFragment extends WizardFragment implements View.OnClickListener {
    private final int RF433_ACTIVITY_REQUEST_CODE = 10;
    /**
     * -1 means not yet computed; the layout listener builds the grid only while it is -1, and
     * onCreateView resets it so a new view gets a fresh grid.
     */
    private int mColumNumber = -1;
    private ViewGroup mTypeChooselListContent;

    /**
     * Static, so shared by all instances; populateSections clears it first, so it holds a single
     * section after each call.
     */
    private static final List<List<BrandType>> SECTIONS = new ArrayList<List<BrandType>>();

    // Update SECTIONS from SORTED_SET
    private void populateSections() {
        SECTIONS.clear();
        List<BrandType> elements = new ArrayList<BrandType>();
        // EnumSet iterates in declaration order: BLYSS, DIO, HOMECONFORT, IDK, MYFOX, OTAX,
        // PHENIX, SOMFY. UNKNOWN is never listed.
        for(Iterator<BrandType> i = BrandType.SORTED_SET.iterator(); i.hasNext();) {
            elements.add(i.next());
        }
        SECTIONS.add(elements);
    }

    private static enum BrandType {
        BLYSS("BLYSS"),
        DIO("DI.O"),
        HOMECONFORT("HOME CONFORT"),
        IDK("IDK"),
        MYFOX("MYFOX"),
        OTAX("OTAX"),
        PHENIX("PHENIX"),
        SOMFY("SOMFY"),
        UNKNOWN("UNKNOWN");

        private static final EnumSet<BrandType> SORTED_SET = EnumSet.of(BLYSS, DIO, HOMECONFORT,
                        IDK, MYFOX, OTAX, PHENIX, SOMFY);

        /**
         * SOMFY and UNKNOWN are absent, so clicking SOMFY leads to the RFY types in onClick.
         */
        private static final EnumSet<BrandType> REGULAR_SET = EnumSet.of(DIO, MYFOX, BLYSS, OTAX,
                IDK, PHENIX, HOMECONFORT);

        private final String mIdentifier;

        BrandType(String identifier) {
            mIdentifier = identifier;
        }

        private String getDisplayName() {
            return mIdentifier;
        }
    }

    /**
     * Used only to build cell views one by one for the table; it is never attached to a list view.
     */
    class TypeChoiceAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final BrandType[] mItems;

        public TypeChoiceAdapter(Context context, BrandType[] items) {
            mInflater = LayoutInflater.from(context);
            mItems = items;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        public int getCount() {
            return mItems != null ? mItems.length : 0;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        public Object getItem(int position) {
            return mItems[position];
        }

        /**
         * Always returns <code>position</code>. This adapter does not support IDs.
         *
         * @param position {@inheritDoc}
         * @return {@inheritDoc}
         * @see android.widget.Adapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            // A reused view must already carry a ViewHolder tag from an earlier getView call, or
            // the cast and field access fail.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.item_choice_configuration, null);
                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.type);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            // A position past the end gets an UNKNOWN holder with empty text instead of an index
            // error.
            if (position < getCount()) {
                holder.item = mItems[position];
                holder.name.setText(mItems[position].getDisplayName());
            } else {
                holder.item = BrandType.UNKNOWN;
                holder.name.setText("");
            }
            // onClick reads the brand back from this tag.
            view.setTag(holder);
            return view;
        }

        class ViewHolder {
            public BrandType item;
            public TextView name;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rf433_type_choice_wizard, null);

        populateSections();
        mColumNumber = -1;

        mTypeChooselListContent = (ViewGroup)v.findViewById(R.id.choose_list_content);
        mTypeChooselListContent.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Global layout fires repeatedly, so the -1 check builds the grid once,
                        // and a hidden fragment waits until it is shown.
                        if (!RF433TypeChoiceWizardFragment.this.isHidden() && mColumNumber == -1) {
                            // number of column is content width / minimum item width and must be at least 1
                            mColumNumber = (int) (mTypeChooselListContent.getWidth()/getResources().getDimension(
                                    R.dimen.type_choice_item_minimum_width));
                            // Prevents division by zero below when the width is smaller than one
                            // minimum item width, for example a width of 0 before measuring.
                            if (mColumNumber == 0) mColumNumber = 1;

                            // Example: a 1000 px width with a 300 px minimum gives 3 columns of
                            // 333 px each.
                            int columWidth = mTypeChooselListContent.getWidth() / mColumNumber;

                            if(mTypeChooselListContent.getChildCount()!=0) {
                                // remove the old view
                                mTypeChooselListContent.removeAllViews();
                            }

                            if (!SECTIONS.isEmpty()) {
                                View peripheralList = populateTypeChooseList(mColumNumber, columWidth);
                                mTypeChooselListContent.addView(peripheralList);
                            }
                        }
                    }
                });

        return v;
    }

    /**
     * Every column is made stretchable and shrinkable. A new row starts whenever i % columNumber
     * is 0, so 8 brands in 3 columns give rows of 3, 3 and 2 cells.
     */
    private View populateTypeChooseList(int columNumber, int columnWidth) {
        TableLayout table = new TableLayout(getActivity());
        for (int x=0; x<columNumber; x++) {
            // makes the columns stretchable
            table.setColumnStretchable(x, true);
            table.setColumnShrinkable(x, true);
        }

        // add brand items
        for (int n=0; n<SECTIONS.size(); n++) {
            BrandType[] items = new BrandType[SECTIONS.get(n).size()];
            SECTIONS.get(n).toArray(items);
            if (items.length > 0) {
                TypeChoiceAdapter adapter = new TypeChoiceAdapter(getActivity(), items);
                TableRow row = null;
                for (int i = 0; i < adapter.getCount(); i++) {
                    if ((i % columNumber) == 0) {
                        row = new TableRow(getActivity());
                        table.addView(row);
                        // Adding the row to the table first gives it TableLayout params, which
                        // extend MarginLayoutParams, so this cast and the margin change work.
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) row
                                .getLayoutParams();
                        lp.bottomMargin = (int) getResources().getDimension(
                                R.dimen.type_choice_row_bottom_margin);
                        row.setLayoutParams(lp);
                    }
                    // Passing null as convertView inflates a fresh view for each cell.
                    View v = adapter.getView(i, null, null);
                    v.setOnClickListener(this);
                    row.addView(v, columnWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                    // With 3 columns, indices 2 and 5 get no right margin, but index 7, the last
                    // cell of a short row, still gets one.
                    if (!((i % columNumber) == (columNumber - 1)))
                    {
                        // don't apply right margin to last column
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
                        lp.rightMargin = (int)getResources().getDimension(R.dimen.type_choice_column_right_margin);
                        v.setLayoutParams(lp);
                    }
                }
            }
        }

        return table;
    }

    @Override
    public void onClick(View view) {
        BrandType item = ((TypeChoiceAdapter.ViewHolder) view.getTag()).item;
        // Any brand not in REGULAR_SET, including UNKNOWN, maps to the RFY types.
        if (BrandType.REGULAR_SET.contains(item)) {
            choose(PeripheralType.RF433_PLUG, PeripheralType.RF433_SHUTTER);
        } else {
            choose(PeripheralType.RFY_PLUG, PeripheralType.RFY_SHUTTER);
        }
    }

    private void choose(PeripheralType plugIdentifier, PeripheralType shutterIdentifier) {


        Bundle result = new Bundle();

        // Without a local gateway, no result is sent and the wizard stays on this step.
        if (HomeManager.hasLocalGateway(getActivity())) {
            if (isPlug()) {
                result.putSerializable(RF433RegularWizardFragment.EXTRA_KEY_RF433_TYPE, plugIdentifier);
            } else if (isShutter()) {
                result.putSerializable(RF433RegularWizardFragment.EXTRA_KEY_RF433_TYPE, shutterIdentifier);
            } else{
                // Reached when the "type" argument's identifier contains neither "Plug" nor
                // "Shutter".
                throw new IllegalArgumentException("Must be a 433 peripheral");
            }
            goToNextStep(result);

        } else {
            // Without a local gateway, display an error message so that user knows why it does nothing
            if (isPlug()) {
                UIUtils.showOnlyAvailableOnGatewayDialog(getActivity(), R.string.rf433_hub_not_detected_hint_plug);
            } else if (isShutter()) {
               UIUtils.showOnlyAvailableOnGatewayDialog(getActivity(), R.string.rf433_hub_not_detected_hint_shutter);
            } else{
                throw new IllegalArgumentException("Must be a 433 peripheral");
            }

        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the PeripheralType stored under "type" in the arguments; the match is a case-sensitive
     * substring test, and a null identifier gives false.
     */
    private boolean isPlug() {
        String type = ((PeripheralType) getArguments().getSerializable(
                "type")).getIdentifier();
        return (type != null) ? type.contains("Plug") : false;
    }

    /**
     * Checked only after isPlug, so an identifier containing both words counts as a plug.
     */
    private boolean isShutter() {
        String type = ((PeripheralType) getArguments().getSerializable(
                "type")).getIdentifier();
        return (type != null) ? type.contains("Shutter") : false;
    }

}
