/*
 * Tracks the home's token state as one remote value. A connection may add a bare token-type
 * request, replies carrying a token state update the value, and disconnection resets it.
 */
package com.raltatro.athome.center.protocol;

import com.raltatro.athome.center.model.impl.RemoteValue;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHomeMessage;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHomeMessageType;
import com.raltatro.athome.lib.protocol.HomeMessageType;
import com.raltatro.athome.lib.protocol.LaposteTokenState;

public class HomeMessageLaposte extends HomeMessage
{
	private RemoteValue<LaposteTokenState> mState = new RemoteValue<LaposteTokenState>(true, LaposteTokenState.LAPOSTE_TOKEN_UNKNOWN);

	public HomeMessageLaposte() {
		super(HomeMessageType.HOME_MSG_LAPOSTE_TOKEN);
	}

	public boolean hasState() {
		return mState.isInitialized();
	}

	public LaposteTokenState getState() {
		return mState.getValue();
	}

	public PbHomeMessage getLaposteTokenReq() {
		return PbHomeMessage.newBuilder().setType(PbHomeMessageType.HOME_MSG_LAPOSTE_TOKEN).build();
	}

	@Override
	public void onHomeDisconnected() {
		mState.reset();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("{HomeMessageLaposte token state ? : ");
		builder.append(getState());
		builder.append(", ");
		builder.append(super.toString());
		builder.append("}");
		return builder.toString();
	}

	/**
	 * Ignores messages of another type or without a token state. Returns true only when
	 * mState.update reports a change.
	 */
	@Override
	public boolean updateFrom(PbHomeMessage message) {
		boolean update = false;

		if (message.hasType() && message.getType() == PbHomeMessageType.HOME_MSG_LAPOSTE_TOKEN) {
			if (message.hasTokenState()) {
				update |= mState.update(LaposteTokenState.convertFromProtobuf(message.getTokenState()));
			}
		}
		return update;
	}

	/**
	 * Adds only the message type, with no data, and records the request on mState so that
	 * needsRequest governs any repeat.
	 */
	@Override
	public boolean addUpdate(PbHomeMessage.Builder homeMessageQuery) {
		boolean result;
		// send only once if needed
		if (mState.needsRequest()) {
			super.addTo(homeMessageQuery);
			mState.setRequested();
			result = true;
		} else {
			result = false;
		}
		return result;
	}
}
