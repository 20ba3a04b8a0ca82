/*
 * Round-trips every constant of the app's protocol enums through its Pb counterpart and back, and
 * checks how PbQueryUtil.put routes messages. Each loop runs over values(), so a new constant is
 * covered at once. The UNKNOWN constants differ: they come back as null when null is passed as the
 * second argument.
 */
package com.raltatro.athome.lib.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raltatro.athome.lib.protocol.AppProtocol.PbHello;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.raltatro.athome.lib.protocol.AppProtocol.PbQuery;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRf433Config.PbRf433Type;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRfy.PbRfyCmd;
import com.raltatro.athome.lib.protocol.AppProtocol.PbRfyConfig.PbRfyDeviceType;

import org.junit.Test;

/** The mappings between the app's own enums and the protocol's, and PbQueryUtil's field lookup. */
public class ProtocolMappingTest {

	@Test
	public void queryUtilPutsEachMessageIntoItsField() {
		// put takes the query builder and any number of message builders, puts each into the
		// PbQuery field of its type and returns the builder.
		PbQuery query = PbQueryUtil.put(PbQuery.newBuilder(),
				PbHello.newBuilder().setClient("app"),
				PbPeripheral.newBuilder().setUid("a"),
				PbPeripheral.newBuilder().setUid("b")).build();
		assertEquals("app", query.getHello().getClient());
		// a repeated field collects every message put into it
		assertEquals(2, query.getPeripheralCount());
		// Order is kept: the second peripheral put is at index 1.
		assertEquals("b", query.getPeripheral(1).getUid());
		try {
			// PbMessage has no PbQuery field, so put must throw IllegalArgumentException; fail
			// runs only if it returns.
			PbQueryUtil.put(PbQuery.newBuilder(), AppProtocol.PbMessage.getDefaultInstance());
			fail("a message with no PbQuery field was accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void homeMessageTypesMapByName() {
		for (HomeMessageType type : HomeMessageType.values()) {
			AppProtocol.PbHomeMessageType pb = type.toPbHomeMessageType();
			// Names must match exactly, so a constant can only be renamed on both sides together.
			assertEquals(type.name(), pb.name());
			HomeMessageType back = HomeMessageType.fromPbHomeMessageType(pb, null);
			// HOME_MSG_UNKNOWN still maps to the protocol but comes back as null; every other type
			// comes back as itself.
			assertEquals(type == HomeMessageType.HOME_MSG_UNKNOWN ? null : type, back);
		}
	}

	@Test
	public void homeRequestStatusesMapByNameAndOnlyFailuresAreErrors() {
		for (HomeRequestStatus status : HomeRequestStatus.values()) {
			AppProtocol.PbHomeRequestStatus pb = status.toPbHomeRequestStatus();
			assertEquals(status.name(), pb.name());
			HomeRequestStatus back = HomeRequestStatus.fromPbHomeMessageType(pb, null);
			assertEquals(status == HomeRequestStatus.REQ_HOME_UNKNOWN ? null : status, back);
		}
		// Only these four statuses are checked for isErrorStatus: the two failures must report
		// errors, ongoing and completed must not.
		assertTrue(HomeRequestStatus.REQ_HOME_START_FAILED.isErrorStatus());
		assertTrue(HomeRequestStatus.REQ_HOME_REQ_FAILED.isErrorStatus());
		assertFalse(HomeRequestStatus.REQ_HOME_REQ_ONGOING.isErrorStatus());
		assertFalse(HomeRequestStatus.REQ_HOME_REQ_COMPLETED.isErrorStatus());
	}

	@Test
	public void featureActivationsMapByName() {
		for (FeatureActivation fa : FeatureActivation.values()) {
			AppProtocol.PbFeatureActivation pb = fa.toPbFeatureActivation();
			FeatureActivation back = FeatureActivation.fromPbFeatureActivation(pb, null);
			if (fa == FeatureActivation.FA_UNKNOWN) {
				// FA_UNKNOWN is the one constant whose name differs: it maps to the protocol
				// constant spelled FA_UNKNWON, so the name check is skipped for it.
				assertEquals(AppProtocol.PbFeatureActivation.FA_UNKNWON, pb);
				assertNull(back);
			} else {
				assertEquals(fa.name(), pb.name());
				assertEquals(fa, back);
			}
		}
	}

	/**
	 * Rfy commands go out as their ordinal (RfyFeature, rule actions) and come back as a PbRfyCmd
	 * (history) or an index (the names the gateway lists): all three must agree.
	 */
	@Test
	public void rfyCommandsKeepTheirNumbers() {
		for (RfyCmd cmd : RfyCmd.values()) {
			PbRfyCmd pb = cmd.toPbRfyCmd();
			assertEquals(cmd.name(), pb.name());
			// The wire number must equal the ordinal, so reordering either enum breaks this.
			assertEquals(cmd.ordinal(), pb.getNumber());
			// forNumber(ordinal) stands for reading the number back from a history entry;
			// convertfrom below takes a plain index.
			assertEquals(cmd, RfyCmd.fromPbRfyCmd(PbRfyCmd.forNumber(cmd.ordinal()), null));
			assertEquals(cmd, RfyCmd.convertfrom(cmd.ordinal()));
		}
	}

	/** RF433 and Rfy device types are sent in rule actions and read back from the stored number. */
	@Test
	public void rfDeviceTypesKeepTheirNumbers() {
		for (Rf433Type type : Rf433Type.values()) {
			PbRf433Type pb = type.toPbRf433Type();
			assertEquals(type.name(), pb.name());
			assertEquals(type.ordinal(), pb.getNumber());
			assertEquals(type, Rf433Type.fromPbRf433Type(pb, null));
			// convertfrom reads a stored number: a type at ordinal 2 must come back from 2, the
			// number its PbRf433Type carries.
			assertEquals(type, Rf433Type.convertfrom(pb.getNumber()));
		}
		// Rfy device types keep the same rule, so a new constant needs the same position in both
		// enums.
		for (RfyDeviceType type : RfyDeviceType.values()) {
			PbRfyDeviceType pb = type.toPbRfyDeviceType();
			assertEquals(type.name(), pb.name());
			assertEquals(type.ordinal(), pb.getNumber());
			assertEquals(type, RfyDeviceType.fromPbRfyDeviceType(pb, null));
			assertEquals(type, RfyDeviceType.convertfrom(pb.getNumber()));
		}
	}
}
