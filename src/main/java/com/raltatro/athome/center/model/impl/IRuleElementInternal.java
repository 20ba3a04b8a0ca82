/*
 * A rule element that can write its own part into a protocol rule builder.
 */
package com.raltatro.athome.center.model.impl;

import com.raltatro.athome.center.model.IRuleElement;
import com.raltatro.athome.lib.protocol.AppProtocol;

public interface IRuleElementInternal extends IRuleElement {

    void addToPbRule(AppProtocol.PbRule.Builder pbRuleBuilder);

}
