/*
 * Looks up a provider id in the PeripheralManager singleton and returns that element's
 * getConfigurable() result; a null lookup throws NullPointerException.
 */
package com.raltatro.athome.center.ui.ruleeditor;

import com.raltatro.athome.center.model.IRuleElement;
import com.raltatro.athome.center.model.impl.PeripheralManager;

public class RuleElementFactory {

	public static IRuleElement getNewRuleElementByProviderId(String providerId) {
		IRuleElement re = PeripheralManager.getInstance().findRuleElementById(providerId);
		re = re.getConfigurable();
		return re;
	}
}
