/*
 * Rule action that drives a peripheral's dimmer feature from a start level to an optional stop
 * level, with a restore flag. configure clamps the levels to at most 255 and keeps a negative stop
 * as the marker for no stop. getDescription and addToPbRule both branch on that marker, choosing
 * the one-level summary and leaving the protobuf stop field unset. The provider supplies the
 * feature at construction and the new instance used by clone.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.model.IActionDimmer;
import com.raltatro.athome.center.model.IActionProviderDimmer;
import com.raltatro.athome.center.model.IDimmerFeature;
import com.raltatro.athome.lib.protocol.AppProtocol;

public class ActionDimmer extends ActionFeatureBase<IActionProviderDimmer, IDimmerFeature> implements IActionDimmer {

    /**
     * Start level, always clamped into 0..255 by configure.
     */
    private int      mStart;
    /**
     * Stop level, capped at 255 but left negative when there is no stop.
     */
    private int      mStop;
    private boolean  mRestore;

    public ActionDimmer(IActionProviderDimmer parent) {
        super(parent, parent.getFeature());
    }


    @Override
    public boolean mayHaveDurationSet() {
        // Returns true, so a duration may be attached to this action.
        return true;
    }

    @Override
    public Object clone() {
        IActionDimmer a = getProvider().newAction();
        a.configure(mStart, mStop, mRestore);
        return a;
    }

    @Override
    public String getTitle(Context context) {
        return getPeripheral().getName();
    }

    @Override
    public String getDescription(Context context) {

        String summary;
        // Example: start 10 and stop 200 pick the two-level summary; stop -1 picks the one-level
        // one.
        if (mStop >= 0) {
            summary = context.getString(R.string.set_dimmer_done_summary2, getPeripheral().getName(), mStart, mStop);
        } else {
            summary = context.getString(R.string.set_dimmer_done_summary1, getPeripheral().getName(), mStart);
        }

        return summary;
    }

    @Override
    public IActionDimmer getConfigurable() {
        return this;
    }

    @Override
    public void configure(int start, int stop, boolean restore) {
        mStart = start;
        // Clamp start into range: -5 becomes 0 and 300 becomes 255.
        if (mStart < 0) {
            mStart = 0;
        } else if (mStart > 255) {
            mStart = 255;
        }
        mStop = stop;
        // Only the upper bound is applied here, so a negative stop survives as the no-stop value.
        if (mStop > 255) {
            mStop = 255;
        }
        mRestore = restore;
    }

    @Override
    public int getStart() {
        return mStart;
    }

    @Override
    public int getStop() {
        return mStop;
    }

    @Override
    public boolean getRestore() {
        return mRestore;
    }

    @Override
    public void addToPbRule(AppProtocol.PbRule.Builder rule) {
        AppProtocol.PbDimmerAction.Builder dba = AppProtocol.PbDimmerAction.newBuilder();
        dba.setStart(mStart);
        // A negative stop leaves the protobuf stop field unset instead of sending the negative
        // number.
        if (mStop >= 0) {
            dba.setStop(mStop);
        }
        dba.setRestore(mRestore);
        rule.addPeripheralAction(AppProtocol.PbPeripheralAction.newBuilder()
                .setUid(getPeripheral().getUid())
                .setDimmer(dba));
    }


}
