package com.raltatro.athome.center.model;

import com.raltatro.athome.center.constants.RuleElementType;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * An interface for a rule.
 */
public interface IRule {

    /**
     * Id value reserved for a rule that has not been assigned an id.
     */
    public static final int ID_UNASSIGNED = -1;

    long getId();

    String getName();
    void setName(String name);

    int getManualTriggerMode();
    boolean isManualTriggerable();

    /**
     * Gets if this Rule is hidden from the user.
     */
    boolean isHiddenFromUser();

    /** Hides or unhides this rule from the user. */
    void setHiddenFromUser(boolean hide);

    void addRuleElement(IRuleElement element);

    void addAllRuleElements(Collection<? extends IRuleElement> elements);

    List<ITrigger> getTriggerList();
    ITrigger addTrigger(ITriggerProvider provider);
    ITrigger addTrigger(ITrigger newTrigger);
    void removeTrigger(ITrigger trigger);
    void clearTriggers();

    void triggerActions();

    List<IAction> getActionList();
    IAction addAction(IActionProvider provider);
    IAction addAction(IAction action);
    void removeAction(IAction action);
    void clearActions();

    /** Stops the on-going actions of this rule. */
    void stopActions();

    List<IRuleModifier> getModifierList();
    IRuleModifier addModifier(IRuleModifierProvider provider);
    IRuleModifier addModifier(IRuleModifier newModifier);
    void removeModifer(IRuleModifier modifier);
    void clearModifiers();

    boolean isEnabled();
    void setEnabled(boolean enabled);

    void commit();
    void delete();


    /** Gets the list of involved peripherals. */
    List<IPeripheral> getInvolvedPeripherals();
    boolean involvesPeripheral(IPeripheral peripheral);

    /** Gets the list of involved groups. */
    Collection<IGroup> getGroups();


    /** Gets if the rule is running. */
    boolean isRunning();


    /**
     * Register a listener that is informed when the rule has been updated.
     */
    public void registerRuleUpdateListener(RuleUpdateListener listener);

    /**
     * Unregister a listener that is informed when the rule has been updated.
     */
    public void unregisterRuleUpdateListener(RuleUpdateListener listener);

    /** Gets the action/trigger/modifier whose path/unique ID matches the given path. */
    IRuleElementConfigurable getRuleElementById(String id);

    /** Gets if this contains a trigger/action/modifier of the given type (can be multiple). */
    boolean hasElementType(RuleElementType elementType);

    /** Gets the current state of the rule for ON/OFF feedback. */
    boolean manualTriggerOnOffState();

    /** Case-insensitive name order comparator. */
    static final Comparator<IRule> sNameComparator = new Comparator<IRule>() {
        // Case-insensitive comparison by name; both names must be non-null, otherwise this throws
        // NullPointerException.
        @Override public int compare(IRule lhs, IRule rhs) {
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    };

    /** Default ID order comparator. */
    static final Comparator<IRule> sIdComparator = new Comparator<IRule>() {
        @Override public int compare(IRule lhs, IRule rhs) {
            return (int) (lhs.getId() - rhs.getId());
        }
    };

    /**
     * The default order is by name, not by id, so rules with the same name in different case sort
     * next to each other.
     */
    static final Comparator<IRule> sDefaultComparator = sNameComparator;

}
