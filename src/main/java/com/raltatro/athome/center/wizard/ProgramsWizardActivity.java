/*
 * Offers four ready-made rules linking a sensor and a camera, each looked up by the uid passed in
 * the launching intent. The activity closes at once if either peripheral is missing. Parallel
 * lists of labels and drawable ids feed ProgramsListAdapter, and a tap only records the position.
 * Pressing Done with a selection builds and commits a disabled rule from the matching trigger and
 * action, then shows a dialog whose OK closes the activity. Pressing Done with no selection simply
 * closes it.
 */
package com.raltatro.athome.center.wizard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltatro.athome.center.BaseActivity;
import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.model.IAction;
import com.raltatro.athome.center.model.IActionPicture;
import com.raltatro.athome.center.model.IActionProvider;
import com.raltatro.athome.center.model.IActionVideo;
import com.raltatro.athome.center.model.IPeripheral;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.IRuleElement;
import com.raltatro.athome.center.model.ITrigger;
import com.raltatro.athome.center.model.ITriggerMagnetSwitch;
import com.raltatro.athome.center.model.ITriggerMotion;
import com.raltatro.athome.center.model.ITriggerProvider;
import com.raltatro.athome.center.model.impl.PeripheralManager;
import com.google.common.collect.Lists;

import java.util.List;

public class ProgramsWizardActivity extends BaseActivity {

    // the sensor to link
    private IPeripheral mMovementTag = null;
    // the camera to link
    private IPeripheral mMiniCam = null;
    
    /**
     * -1 means nothing has been tapped. Values 0–3 index both lists and the switch in
     * createProgram.
     */
    private int mCurrentSelected = -1;

    private ListView mListView;
    private ProgramsListAdapter mListAdapter;
    private Button mDoneButton;

    /**
     * The launching intent must carry both peripheral uids under these keys.
     */
    public static String KEY_MOVEMENT_TAG_UID = "movement_tag";
    public static String KEY_CAMERA_UID = "camera";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.programs_wizard_layout);

        // ListView
        mListView = (ListView) findViewById(R.id.programs_wizard_listview);

        Intent intent = getIntent();

        // get movement tag
        if (intent != null) {
            String uid = intent.getStringExtra(KEY_MOVEMENT_TAG_UID);
            mMovementTag = PeripheralManager.getInstance().getPeripheralByUid(uid);
            // Returning right after finish() skips all view wiring, so the rest of onCreate and
            // the list builders can assume both peripherals are set.
            if (mMovementTag == null) {
                finish();
                return;
            }
            // get camera
            uid = intent.getStringExtra(KEY_CAMERA_UID);
            mMiniCam = PeripheralManager.getInstance().getPeripheralByUid(uid);
            if (mMiniCam  == null) {
                finish();
                return;
            }
        } else {
            finish();
            return;
        }

        // the Done button
        mDoneButton = (Button) findViewById(R.id.programs_wizard_next);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with row 1 tapped, a motion-to-video rule is committed and the info
                // dialog is shown. The dialog, not this click, closes the activity.
                if(mCurrentSelected != -1) {
                    createProgram(mCurrentSelected);
                    showInfoDialog();
                } else {
                    finish();
                }
            }
        });

        // programs list
        mListAdapter = new ProgramsListAdapter(this, generateTextList(), generateDrawableList());
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                mCurrentSelected = position;
            }

        });
        
        // description - scrolling
        TextView descTv = (TextView) findViewById(R.id.programs_wizard_descText);
        descTv.setMovementMethod(ScrollingMovementMethod.getInstance());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Order is motion+picture, motion+video, magnet+picture, magnet+video, matching cases 0–3 of
     * createProgram. Each label is the trigger text, formatted with the sensor's name, followed by
     * the action text.
     */
    private List<String> generateTextList() {
        List<String> result = Lists.newArrayList();

        String str = String.format(getString(R.string.programs_wizard_motion), mMovementTag.getName());
        str += getString(R.string.programs_wizard_picture);
        result.add(str);

        str = String.format(getString(R.string.programs_wizard_motion), mMovementTag.getName());
        str += getString(R.string.programs_wizard_video);
        result.add(str);

        str = String.format(getString(R.string.programs_wizard_magnet), mMovementTag.getName());
        str += getString(R.string.programs_wizard_picture);
        result.add(str);

        str = String.format(getString(R.string.programs_wizard_magnet), mMovementTag.getName());
        str += getString(R.string.programs_wizard_video);
        result.add(str);
        
        return result;
    }

    /**
     * Must stay in the same order and length as generateTextList, because getView indexes both
     * lists by the same position.
     */
    private List<Integer> generateDrawableList() {
        List<Integer> result = Lists.newArrayList();

        result.add(R.drawable.event_motion_picture);
        result.add(R.drawable.event_motion_video);

        result.add(R.drawable.event_magnet_picture);
        result.add(R.drawable.event_magnet_video);

        return result;
    }

    private void createProgram(int selected) {

        ITriggerProvider triggerProvider = null;
        IActionProvider actionProvider = null;

        // Maps the list position to a trigger feature on the sensor and an action feature on the
        // camera. For example, 3 gives the magnetic-switch trigger and the video action.
        switch (selected) {
        case 2: // magnet switch, picture
                triggerProvider = 
                        mMovementTag.getFeature(FeatureType.MAGNETICSWITCH).getTriggerProvider();
                actionProvider = 
                        mMiniCam.getFeature(FeatureType.PICTURE).getActionProvider();
                break;

            case 3: // magnet switch, video
                triggerProvider = 
                        mMovementTag.getFeature(FeatureType.MAGNETICSWITCH).getTriggerProvider();
                actionProvider = 
                        mMiniCam.getFeature(FeatureType.VIDEO).getActionProvider();
                break;
            case 0: // motion, picture
                triggerProvider = 
                        mMovementTag.getFeature(FeatureType.MOTION).getTriggerProvider();
                actionProvider = 
                        mMiniCam.getFeature(FeatureType.PICTURE).getActionProvider();
                break;
            case 1: // motion, video
                triggerProvider = 
                        mMovementTag.getFeature(FeatureType.MOTION).getTriggerProvider();
                actionProvider = 
                        mMiniCam.getFeature(FeatureType.VIDEO).getActionProvider();
                break;
            default:
                return;
        }

        // Each element is configured according to its reported type. A type other than the two
        // handled leaves the trigger or action null.
        IRuleElement trigger = triggerProvider.getConfigurable();
        ITrigger initTrigger = null;
        if(trigger.getElementType() == RuleElementType.TRIGGER_MAGNET_SWITCH) {
            ITriggerMagnetSwitch t = (ITriggerMagnetSwitch)trigger;
            t.configure(false);
            initTrigger = t;
        } else if (trigger.getElementType() == RuleElementType.TRIGGER_MOTION) {
            ITriggerMotion t = (ITriggerMotion)trigger;
            t.configure(true);
            initTrigger = t;
        }
        IRuleElement action = actionProvider.getConfigurable();
        IAction initAction = null;
        if(action.getElementType() == RuleElementType.ACTION_TAKE_PICTURE) {
            IActionPicture a = (IActionPicture)action;
            a.configure();
            initAction = a;
        } else if(action.getElementType() == RuleElementType.ACTION_TAKE_VIDEO){
            IActionVideo a = (IActionVideo)action;
            a.configure();
            initAction = a;
        }


        // The rule is committed only when both a trigger and an action were recognised. It is
        // saved disabled under the default name; otherwise nothing is committed.
        IRule rule = PeripheralManager.getInstance().newEmptyRule();
        if (initTrigger != null) {
            rule.addTrigger(initTrigger);
            if (initAction != null) {
                rule.addAction(initAction);
                rule.setName(getString(R.string.event_default_name));
                rule.setEnabled(false);
                rule.commit();
            }
        }
    }

    private void showInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.pairing_wizard_info_description)
            .setTitle(R.string.pairing_wizard_info_title)
            .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ProgramsWizardActivity.this.finish();
                        }
                    });
        builder.show();
    }

    /**
     * The row count comes from the text list, so the drawable list must be at least as long.
     */
    private class ProgramsListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;

        private List<String> mTextList;
        private List<Integer> mDrawableIdList;

        public ProgramsListAdapter(Context context, List<String> texts, List<Integer> drawableIds) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mTextList = texts;
            mDrawableIdList = drawableIds;
        }

        @Override
        public int getCount() {
            return mTextList.size();
        }

        @Override
        public Object getItem(int position) {
            return mTextList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // reuses views
            if (v == null) {
                // A recycled row keeps its views, but the text and image are both reset below, so
                // it always shows the current position's data.
                v = mInflater.inflate(R.layout.programs_wizard_list_item, null);
            }

            TextView text = (TextView) v.findViewById(R.id.programs_wizard_list_item_text); 
            text.setText(mTextList.get(position));
            ImageView image = (ImageView) v.findViewById(R.id.programs_wizard_list_item_image); 
            image.setImageResource(mDrawableIdList.get(position));

            return v;
        }
    }
}
