/*
 * Shows rule groups and their programs as a sectioned list: each group is a section header and
 * each of its rules is a row. All data is read on demand from the static lists that
 * ProgramsFragment exposes, and sections and rows are resolved by (section, row) index on every
 * call. Row selection is kept here as a list of such indices, so it must be read or changed while
 * the groups still have the same order and contents. Header menus and row switches act on the
 * rules directly, enabling, triggering or stopping them and committing the change.
 */
package com.raltatro.athome.center.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.raltatro.athome.center.R;
import com.raltatro.athome.center.constants.RuleElementType;
import com.raltatro.athome.center.constants.RuleModifierType;
import com.raltatro.athome.center.constants.Weekday;
import com.raltatro.athome.center.model.IAction;
import com.raltatro.athome.center.model.IRule;
import com.raltatro.athome.center.model.IRuleGroup;
import com.raltatro.athome.center.model.IRuleModifier;
import com.raltatro.athome.center.model.IRuleModifierDuration;
import com.raltatro.athome.center.model.IRuleModifierTimeRange;
import com.raltatro.athome.center.model.IRuleModifierWeekday;
import com.raltatro.athome.center.model.ITrigger;
import com.raltatro.athome.center.model.impl.TriggerManual;
import com.raltatro.athome.center.ui.utils.AbstractSectionListViewAdapter;
import com.raltatro.athome.center.utils.StringUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter that turns ProgramsFragment.getRuleGroups() into headers and rows; the base class calls
 * the overridden section methods to build positions and views.
 */
public class ProgramsAdapter extends AbstractSectionListViewAdapter {

    /**
     * Log tag declared for this adapter; the logging calls below pass their own literal tags
     * instead.
     */
    private static final String TAG = "programs";

    final private LayoutInflater mInflater;
    final private Context mContext;

    /**
     * Alpha for day labels that are not part of a rule's weekday set, so inactive days stay
     * visible but faded.
     */
    private final static float DISABLED_DAY_ALPHA = 0.2f;

    /**
     * Selected rows as (section, row) positions rather than rule objects; they are resolved
     * against the current group lists only when used.
     */
    private List<AbstractSectionListViewAdapter.SectionItemIndex> mSelectedRules = null;

    public ProgramsAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mContext = context ;
        mSelectedRules = new ArrayList<>();
    }

    /**
     * Empties the selection and redraws so the selected background is removed from every row.
     */
    public void cleanSelectedRules() {
        mSelectedRules.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller change the adapter's
     * selection.
     */
    public List<AbstractSectionListViewAdapter.SectionItemIndex> getSelectedRulesIndex() {
        return mSelectedRules;
    }

    /**
     * Adds a position and redraws so getItemView marks that row as selected; nothing stops the
     * same position from being added twice.
     */
    public void addSelectedRuleIndex(AbstractSectionListViewAdapter.SectionItemIndex selectedIRule) {
        mSelectedRules.add(selectedIRule);
        notifyDataSetChanged();
    }

    /**
     * Removes one matching position (the first, if it was added twice) and redraws.
     */
    public void removeSelectedRuleIndex(AbstractSectionListViewAdapter.SectionItemIndex selectedIRule) {
        mSelectedRules.remove(selectedIRule);
        notifyDataSetChanged();
    }

    /**
     * Holds the views of one rule row so a recycled row can be rebound without looking its
     * children up again.
     */
    static class ViewHolder implements AbstractSectionListViewAdapter.ISectionItemViewHolder {

        final View rootView;
        final View coloredBackgroundView;

        final View progress;
        final OnOffCheckBox switchButton;
        final ImageView icon;

        final TextView rule_title;
        final TextView rule_id;
        final TextView condition_value;
        final TextView action_value;

        final ViewGroup days_group;
        final TextView everyday_text;

        final TextView time;

        final View days_monday;
        final View days_tuesday;
        final View days_wednesday;
        final View days_thursday;
        final View days_friday;
        final View days_saturday;
        final View days_sunday;

        final View colorBar;

        public ViewHolder(View view){
            rootView = view.findViewById(R.id.program_root);
            coloredBackgroundView = view.findViewById(R.id.program_header_wrapper);

            switchButton = (OnOffCheckBox) view.findViewById(R.id.program_switch);
            progress = view.findViewById(R.id.program_switch_progress);
            icon = (ImageView) view.findViewById(R.id.program_switch_icon);

            rule_title = (TextView) view.findViewById(R.id.program_title);
            rule_id = (TextView) view.findViewById(R.id.program_description);
            condition_value = (TextView) view.findViewById(R.id.program_when_value);
            action_value = (TextView) view.findViewById(R.id.program_what_value);

            days_group = (ViewGroup) view.findViewById(R.id.program_days_group);
            everyday_text = (TextView) view.findViewById(R.id.program_days_text);
            time = (TextView) view.findViewById(R.id.program_time);

            // The day views are searched inside days_group only, and they are cast to TextView but
            // stored as plain View because only their alpha is changed.
            days_monday = (TextView) days_group.findViewById(R.id.program_day_monday);
            days_tuesday = (TextView) days_group.findViewById(R.id.program_day_tuesday);
            days_wednesday = (TextView) days_group.findViewById(R.id.program_day_wednesday);
            days_thursday = (TextView) days_group.findViewById(R.id.program_day_thursday);
            days_friday = (TextView) days_group.findViewById(R.id.program_day_friday);
            days_saturday = (TextView) days_group.findViewById(R.id.program_day_saturday);
            days_sunday = (TextView) days_group.findViewById(R.id.program_day_sunday);

            colorBar = view.findViewById(R.id.program_color);
        }
    }

    /**
     * Holds the views of one group header; an instance is stored as the view tag, which
     * getSectionHeaderView uses to tell a real header from the blank placeholder.
     */
    static class HeaderViewHolder implements AbstractSectionListViewAdapter.ISectionHeaderViewHolder{
        final View colorBar;
        final TextView ruleGroupName;
        final TextView ruleGroupDescription;
        final View showSwitchButton;
        final ImageView foldImage;

        final View headerView;

        public HeaderViewHolder(View view){
            colorBar = view.findViewById(R.id.rule_group_color_bar);
            ruleGroupName = (TextView) view.findViewById(R.id.rule_group_name);
            ruleGroupDescription = (TextView) view.findViewById(R.id.rule_group_description);
            showSwitchButton = view.findViewById(R.id.rule_group_show_switch_button);
            headerView = view.findViewById(R.id.rule_group_header_view);
            foldImage = (ImageView)view.findViewById(R.id.rule_group_fold_image);
        }


    }

    /**
     * Styles the row switch from the rule's manual trigger mode: the single-tap and on/off modes
     * draw it as a button with an icon, and any other mode is a normal text switch.
     */
    private void updateSwitchButton(IRule rule, ViewHolder holder) {
        if (rule.getManualTriggerMode() == TriggerManual.MODE_SINGLE_TAP) {

            // in button we also use switchButton to just have to change the background (and not text)

            holder.switchButton.setIsTextVisible(false);
            holder.switchButton.setBackgroundResource(R.drawable.switch_bg_button);

            // While a single-tap rule is running, the spinner replaces the icon and the button
            // can't be clicked, so the rule can't be started again until it stops.
            if (rule.isRunning()) {
                holder.progress.setVisibility(View.VISIBLE);
                holder.switchButton.setClickable(false);
                holder.icon.setVisibility(View.GONE);
            }
            else {
                holder.progress.setVisibility(View.GONE);
                holder.switchButton.setClickable(true);
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(R.drawable.ic_action_media_play);
            }

        } else if (rule.getManualTriggerMode() == TriggerManual.MODE_ON_OFF) {

            holder.progress.setVisibility(View.GONE);
            holder.switchButton.setClickable(true);
            holder.icon.setVisibility(View.VISIBLE);
            holder.switchButton.setIsTextVisible(false);
            holder.switchButton.setBackgroundResource(R.drawable.switch_bg_button);

            // An on/off rule stays clickable while running; the icon changes to stop so the next
            // tap stops it.
            if (rule.isRunning()) {
                holder.icon.setImageResource(R.drawable.ic_action_playback_stop);
            }
            else {
                holder.icon.setImageResource(R.drawable.ic_action_media_play);
            }



        } else {

            // Plain rules use the text switch, which reflects isEnabled as set in getItemView.
            holder.progress.setVisibility(View.GONE);
            holder.switchButton.setIsTextVisible(true);
            holder.switchButton.setClickable(true);
            holder.switchButton.setBackgroundResource(R.drawable.switch_bg);
            holder.icon.setVisibility(View.GONE);
        }
    }

    /**
     * Deletes every selected rule: removes it from each gateway group, saves those groups, then
     * deletes the rule itself.
     */
    public void removeSelectedRules(){

        // All positions are turned into rule objects first, because removing rules from groups
        // would shift rows and make later indices point at other rules.
        List<IRule> selectedRules = new ArrayList<>();

        List<SectionItemIndex> selectedIndices = getSelectedRulesIndex();
        for(SectionItemIndex selectedRuleIndex: selectedIndices){
            IRule selectedRule = ProgramsFragment.getRuleGroups().get(selectedRuleIndex.section).getRuleList().get(selectedRuleIndex.row);
            selectedRules.add(selectedRule);
        }


         Iterator iterator;

        // For each selected rule, every gateway group is told to remove it and is saved, so with 2
        // rules and 3 groups there are 6 removeRule calls and 6 saves.
        for(int i = 0; i < selectedRules.size(); i++) {

            iterator = ProgramsFragment.getGatewayRuleGroups().iterator();
            while (iterator.hasNext()) {
                IRuleGroup group = (IRuleGroup) iterator.next();
                IRule selectedRule = selectedRules.get(i);
                group.removeRule(selectedRule);
                group.saveOnGateway();

            }

        }

        // Rules are deleted only after every group has dropped them.
        iterator = selectedRules.iterator();
        IRule rule;
        while (iterator.hasNext()) {
            rule = (IRule) iterator.next();
            rule.delete();

        }
    }


    /**
     * When the default group has no rules, one fewer section is reported; with 4 groups and an
     * empty default group the list shows sections 0 to 2, so the last entry of getRuleGroups() is
     * the one left out.
     */
    @Override
    protected int getSectionCount() {

        if(ProgramsFragment.getDefaultRuleGroup().getRuleList().size() == 0){
            return ProgramsFragment.getRuleGroups().size() -1;
        }
        else {
            return ProgramsFragment.getRuleGroups().size();
        }


    }

    @Override
    protected int getItemCountOfSection(int section) {
           // A folded group reports 0 rows, so only its header is shown; unfolded it reports all
           // its rules.
           return ProgramsFragment.getRuleGroups().get(section).isFolded() ? 0 : ProgramsFragment.getRuleGroups().get(section).getRuleList().size() ;
    }

    @Override
    protected Object getSectionHeaderObject(int section) {
        // Returns the IRuleGroup at that section index.
        return ProgramsFragment.getRuleGroups().get(section);
    }

    @Override
    protected Object getItemObject(SectionItemIndex sectionItemIndex) {

        // Returns the IRule at the given section and row.
        return ProgramsFragment.getRuleGroups().get(sectionItemIndex.section).getRuleList().get(sectionItemIndex.row);
    }

    @Override
    protected long getSectionHeaderId(int section) {
        // Header ids are the group ids.
        return ProgramsFragment.getRuleGroups().get(section).getId();
    }

    @Override
    protected long getItem_id(SectionItemIndex sectionItemIndex) {
        // Row ids are the rule ids.
        return ProgramsFragment.getRuleGroups().get(sectionItemIndex.section).getRuleList().get(sectionItemIndex.row).getId();
    }

    @SuppressLint("InflateParams")
    @Override
    protected View getSectionHeaderView(View convertView, final int section) {

        // With a single group no header is shown: an empty View with no tag is returned in its
        // place.
        if(ProgramsFragment.getRuleGroups().size() == 1){
            return new View(mContext);
        }

        // The tag check also catches the blank placeholder view above, which has no
        // HeaderViewHolder and so is inflated again rather than reused.
        if(convertView == null || convertView.getTag() == null){
            convertView = mInflater.inflate(R.layout.rule_group_list_item, null);
            convertView.setTag(new HeaderViewHolder(convertView));
        }


        final IRuleGroup currentGroup = ProgramsFragment.getRuleGroups().get(section);
        Log.d("rulegroupstate",currentGroup.toString());
        final HeaderViewHolder holder = (HeaderViewHolder)convertView.getTag();

        // The description counts every rule in the group, including when it is folded; 0 and 1
        // both take the singular, so 0 gives "0 program".
        int rulesCount = currentGroup.getRuleList().size();
        String ruleGroupDescription;

        if(rulesCount == 1 || rulesCount == 0)ruleGroupDescription = rulesCount + " program";
        else ruleGroupDescription = rulesCount + " programs";

        // A group named "default_name" is the "no group" section: its color bar and name are
        // hidden and the description says how many programs have no group.
        boolean isNoGroup = currentGroup.getName().equals("default_name");
        if(isNoGroup){
            holder.colorBar.setVisibility(View.GONE);
            holder.ruleGroupName.setVisibility(View.GONE);
            // Here only exactly 1 is singular, so 0 gives "0 programs have no group".
            if(rulesCount == 1) ruleGroupDescription  = rulesCount + " program has no group";
            else ruleGroupDescription  = rulesCount + " programs have no group";
        }else{
            holder.colorBar.setVisibility(View.VISIBLE);
            holder.ruleGroupName.setVisibility(View.VISIBLE);
            // Named groups show their own color and name; setting them again on each bind
            // overwrites values left by the last group that used this recycled header.
            holder.colorBar.setBackgroundColor(currentGroup.getColor());
            holder.ruleGroupName.setText(currentGroup.getName());
        }

        holder.ruleGroupDescription.setText(ruleGroupDescription);
        // The arrow points down (expand) when folded and up (collapse) when open.
        holder.foldImage.setImageResource(currentGroup.isFolded() ? R.drawable.ic_expand_more_black_24dp : R.drawable.ic_expand_less_black_24dp);

        // Captured for the menu listener; it is the group's rule list as returned at bind time.
        final List<IRule> rulesInThisGroup = currentGroup.getRuleList();

        // The header menu offers switching all rules on or off, and for named groups also details
        // and deletion, since the "no group" section uses a different menu.
        holder.showSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(mContext, v);
                if(currentGroup.getName().equals("default_name"))
                {
                    popup.inflate(R.menu.menu_ungrouped_ruleitem);

                }
                else
                {
                    popup.inflate(R.menu.menu_ruleitem);
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // takeOn and isSwitching are set by the chosen item; the bulk switch below
                        // runs only for the on and off items.
                        boolean takeOn = false;
                        boolean isSwitching = false;

                        switch (item.getItemId()) {

                            case R.id.switch_on: {
                                takeOn = true;
                                Log.d("switchallrules", "take on = true");
                                isSwitching = true;
                                break;
                            }
                            case R.id.switch_off: {
                                takeOn = false;
                                Log.d("switchallrules", "take on = false");
                                isSwitching = true;
                                break;
                            }
                            case R.id.rgroupdetails: {
                                // Opens the create/rename dialog for this group; mContext must be
                                // a FragmentActivity or this cast fails.
                                ProgramGroupCreateRenameDialog dialog = new ProgramGroupCreateRenameDialog(currentGroup);
                                dialog.show(((FragmentActivity) mContext).getSupportFragmentManager(), "ProgramGroupCreatorDialog");
                                isSwitching = false;
                                break;
                            }
                            case R.id.rgroupdelete:
                                // Deletion happens only after the user confirms; cancel just
                                // closes the dialog.
                                new AlertDialog.Builder(mContext)
                                        .setTitle("Delete group " + currentGroup.getName())
                                        .setMessage("The programs aren't in other group will be moved to no group, are you sure to remove this group ?")
                                        .setNegativeButton(android.R.string.cancel, null)
                                        // A null listener allows the button to dismiss the dialog and take no further action.
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Group deletion is left to the rule group manager.
                                                ProgramsFragment.getRuleGroupManager().deleteGroup(currentGroup);
                                            }
                                        })
                                        .create().show();
                                break;
                        }
                                if(isSwitching) {
                                    Log.d("switchallrules", "switching");
                                    // Each rule is switched by its kind: manual rules are
                                    // triggered or stopped, all others are enabled or disabled and
                                    // committed.
                                    for (IRule rule : rulesInThisGroup) {
                                        if (rule.isManualTriggerable()) {
                                            switch (rule.getManualTriggerMode()) {
                                                case 0: {

                                                    // Mode 0 only ever triggers, so "off" does nothing
                                                    // for these rules.
                                                    if (takeOn)
                                                        rule.triggerActions();
                                                    break;
                                                }
                                                // Mode 1 triggers on "on" and stops on "off".
                                                case 1: {
                                                    if (takeOn) {
                                                        Log.d("switchallrules", "take on");
                                                        rule.triggerActions();

                                                    } else {
                                                        Log.d("switchallrules", "take off");
                                                        rule.stopActions();

                                                    }
                                                    break;
                                                }
                                            }
                                        } else {
                                            // Rules that can't be triggered by hand are switched
                                            // by their enabled flag, and commit applies the
                                            // change.
                                            rule.setEnabled(takeOn);
                                            rule.commit();
                                        }

                                    }

                                }
                        // Returns false for every item, as the menu handler's result.
                        return false;
                    }
                });
                popup.show();
            }
        });

        // Tapping the header toggles folding; the adapter reads isFolded when counting rows, so
        // the fold shows once the list is redrawn.
        holder.headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty group is always set folded and its arrow isn't changed here.
                if(currentGroup.getRuleList().size() == 0) currentGroup.setFolded(true);
                else {
                    currentGroup.setFolded(!currentGroup.isFolded());
                    holder.foldImage.setImageResource(currentGroup.isFolded() ? R.drawable.ic_expand_more_black_24dp : R.drawable.ic_expand_less_black_24dp);
                }

            }
        });


        return convertView;
    }

    @SuppressLint("InflateParams")
    @Override
    protected View getItemView(View convertView, final SectionItemIndex sectionItemIndex) {

        // Only a null convertView is inflated; any recycled row is assumed to carry a ViewHolder
        // tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.rule_list_item, null);
            convertView.setTag(new ViewHolder(convertView));
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();

        // The rule is resolved from the current group list using the given position.
        final IRule rule = ProgramsFragment.getRuleGroups().get(sectionItemIndex.section).getRuleList().get(sectionItemIndex.row);

        // Rules in the "no group" section get a transparent color bar; others take their group's
        // color.
        if(ProgramsFragment.getRuleGroups().get(sectionItemIndex.section).getName().equals("default_name")){
            holder.colorBar.setBackgroundColor(Color.TRANSPARENT);
        }else{
            holder.colorBar.setBackgroundColor(ProgramsFragment.getRuleGroups().get(sectionItemIndex.section).getColor());
        }



        // The selected state follows whether this exact position is in mSelectedRules.
        holder.coloredBackgroundView.setSelected(mSelectedRules.contains(sectionItemIndex));

        // Setting the program title
        String name = rule.getName();
        if (name == null || name.isEmpty()) {
            // A null or empty name is shown as the default program name string.
            name = mContext.getString(R.string.program_default_name);
        }
        holder.rule_title.setText(name);

        holder.rule_id.setText(Long.toString(rule.getId()));

        // Checking if there are triggers
        List<ITrigger> triggerList = rule.getTriggerList();
        if (!triggerList.isEmpty()) {

            holder.condition_value.setVisibility(View.VISIBLE);

            // The "when" text is HTML: a small italic label followed by each trigger description
            // joined by a small italic "and".
            String condition_value_string = StringUtils.addSmallItalicTags(mContext.getString(R.string.program_when_string));

            // Getting the string description for each trigger
            List<String> triggerDescrList = new ArrayList<>(triggerList.size());
            for (ITrigger i : triggerList) {
                triggerDescrList.add(i.getDescription(mContext));
            }
            // With triggers whose descriptions are A and B, the string is the label, then A, the
            // separator, and B; Html.fromHtml then renders the tags.
            condition_value_string += StringUtils.concatStringsWithSeparator(triggerDescrList, StringUtils.addSmallItalicTags(mContext.getString(R.string.common_and_small)));

            holder.condition_value.setText(Html.fromHtml(condition_value_string));

        } else {
            holder.condition_value.setVisibility(View.GONE);
        }

        // Checking if there are actions
        List<IAction> actionlist = rule.getActionList();
        // Actions use the same joining but with no leading label; with no actions the line is
        // hidden.
        if (!actionlist.isEmpty()) {

            holder.action_value.setVisibility(View.VISIBLE);

            // Getting the string description for each action
            List<String> actionDescrList = new ArrayList<>(actionlist.size());
            for (IAction i : actionlist) {
                actionDescrList.add(i.getDescription(mContext));
            }

            String action_value_string = StringUtils.concatStringsWithSeparator(actionDescrList, StringUtils.addSmallItalicTags(mContext.getString(R.string.common_and_small)));

            holder.action_value.setText(Html.fromHtml(action_value_string));

        } else {
            holder.action_value.setVisibility(View.GONE);
        }

        // Iterating over modifier list to determine if we can find modifiers informing us on :
        // - days on which this rule can be triggered ( weekdays modifier )
        // - time at which this rule can be triggered ( delay or time range )
        boolean modifierdays = false;
        boolean modifierTimeRange = false;
        boolean modifierDelay = false;
        boolean modifierRepeat = false;

        // We need to store the several delay descriptions which could be found ...
        String timeDescr = "";

        // Weekday modifiers set the day alphas, and time-range and duration modifiers add text to
        // one shared time line.
        if (!rule.getModifierList().isEmpty()) {

            for (IRuleModifier m : rule.getModifierList()) {

                if (m.getRuleModifierType() == RuleModifierType.WEEK_DAY) {

                    modifierdays = true;

                    IRuleModifierWeekday modifierWeekdays = (IRuleModifierWeekday) m;
                    EnumSet<Weekday> days = modifierWeekdays.getActiveDays();

                    // Each day is fully opaque if it is in the active set, otherwise faded; with
                    // only MONDAY and FRIDAY, the other five days are drawn at 0.2.
                    holder.days_monday.setAlpha(days.contains(Weekday.MONDAY) ? 1.f : DISABLED_DAY_ALPHA);
                    holder.days_tuesday.setAlpha(days.contains(Weekday.TUESDAY) ? 1.f : DISABLED_DAY_ALPHA);
                    holder.days_wednesday.setAlpha(days.contains(Weekday.WEDNESDAY) ? 1.f : DISABLED_DAY_ALPHA);
                    holder.days_thursday.setAlpha(days.contains(Weekday.THURSDAY) ? 1.f : DISABLED_DAY_ALPHA);
                    holder.days_friday.setAlpha(days.contains(Weekday.FRIDAY) ? 1.f : DISABLED_DAY_ALPHA);
                    holder.days_saturday.setAlpha(days.contains(Weekday.SATURDAY) ? 1.f : DISABLED_DAY_ALPHA);
                    holder.days_sunday.setAlpha(days.contains(Weekday.SUNDAY) ? 1.f : DISABLED_DAY_ALPHA);

                } else if (m.getRuleModifierType() == RuleModifierType.TIME_RANGE) {

                    modifierTimeRange = true;

                    IRuleModifierTimeRange modifierTime = (IRuleModifierTimeRange) m;

                    // Time descriptions are joined with " | ", so a time range A followed by a
                    // duration B shows "A | B"; if there are two of either type, both are kept.
                    if (timeDescr.length() > 0) {
                        timeDescr += " | ";
                    }

                    timeDescr += modifierTime.getDescription(mContext);
                    // The text is set after each addition; the last one leaves the full joined
                    // string.
                    holder.time.setText(timeDescr);

                } else if (m.getRuleModifierType() == RuleModifierType.DURATION) {

                    modifierDelay = true;

                    IRuleModifierDuration modifierDuration = (IRuleModifierDuration) m;

                    if (timeDescr.length() > 0) {
                        timeDescr += " | ";
                    }

                    timeDescr += modifierDuration.getDescription(mContext);
                    holder.time.setText(timeDescr);

                }

            }
        }

        // By default, rules involving date triggers shouldn't be displayed with any modifier ...
        if (rule.hasElementType(RuleElementType.TRIGGER_DATE) || rule.isManualTriggerable()) {
            holder.condition_value.setVisibility(View.GONE);
            holder.days_group.setVisibility(View.GONE);
            holder.everyday_text.setVisibility(View.GONE);
            holder.time.setVisibility(View.GONE);
        } else {
            // Setting the visibility of days and time indications ( weekdays, delay, time range, repeat, etc ...)
            holder.days_group.setVisibility(modifierdays ? View.VISIBLE : View.INVISIBLE);
            holder.everyday_text.setVisibility(modifierdays ? View.INVISIBLE : View.VISIBLE);
            holder.time.setVisibility((modifierTimeRange | modifierDelay | modifierRepeat) ? View.VISIBLE : View.INVISIBLE);
        }

        // Styles the switch before its checked state is set below.
        updateSwitchButton(rule, holder);

        // The old listener is removed first so that setChecked on a recycled row doesn't trigger
        // or enable the rule that row showed before.
        holder.switchButton.setOnCheckedChangeListener(null);

        // Manual rules show whether they are running; other rules show whether they are enabled.
        if (rule.isManualTriggerable()) {
            holder.switchButton.setChecked(rule.isRunning());
        }
        else {
            holder.switchButton.setChecked(rule.isEnabled());
        }

        // New listener bound to this row's rule; it acts the same way as the header's bulk switch,
        // but for one rule.
        holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (rule.isManualTriggerable()) {
                    switch (rule.getManualTriggerMode()) {
                        case 0: {
                            // After triggering, unchecking the switch calls this listener again
                            // with false, which mode 0 ignores, so the rule is triggered once.
                            if (isChecked) {
                                rule.triggerActions();
                                // this button is just a trigger, so it is turned back off
                                holder.switchButton.setChecked(false);
                            }
                            break;
                        }
                        case 1: {
                            // Mode 1 follows the switch: checked triggers, unchecked stops.
                            if(isChecked) {
                                rule.triggerActions();
                            } else {
                                rule.stopActions();
                            }
                            break;
                        }
                    }
                } else {
                    // Other rules save the new enabled state through commit.
                    rule.setEnabled(isChecked);
                    rule.commit();
                }

            }
        });

        // With a single group there are no headers, so the row color bar is hidden as well.
        if(ProgramsFragment.getRuleGroups().size() == 1){
            holder.colorBar.setVisibility(View.GONE);
        }else{
            holder.colorBar.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

}
