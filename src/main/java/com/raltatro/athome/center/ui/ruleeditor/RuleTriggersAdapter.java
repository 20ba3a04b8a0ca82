package com.raltatro.athome.center.ui.ruleeditor;

import android.content.Context;

import com.raltatro.athome.center.model.ITrigger;

import java.util.List;

/**
 * Lists the triggers of the rule being edited, rendered as every rule element row.
 */
public class RuleTriggersAdapter extends RuleElementAdapter {

	public RuleTriggersAdapter(Context context, List<ITrigger> triggers, int emptyTextResId, boolean forPicker) {
		super(context, triggers, emptyTextResId, forPicker);
	}
}
