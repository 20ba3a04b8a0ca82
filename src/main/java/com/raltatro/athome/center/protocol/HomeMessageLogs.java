/*
 * Holds the state of the home's log-generation feature: the last request's status, a failure
 * result code, and the default send-to, subject and body the home reports. The first integer data
 * item selects the request, 6 for default parameters and 1 for generate-and-send. Replies are
 * decoded by that selector together with the reported status. On connection it can ask for the
 * defaults, and on disconnection every value resets.
 */
package com.raltatro.athome.center.protocol;

import com.raltatro.athome.center.model.impl.RemoteInt;
import com.raltatro.athome.center.model.impl.RemoteValue;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHomeMessage;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHomeMessage.PbHomeMessageData;
import com.raltatro.athome.lib.protocol.AppProtocol.PbHomeMessageType;
import com.raltatro.athome.lib.protocol.HomeMessageType;
import com.raltatro.athome.lib.protocol.HomeRequestStatus;

public class HomeMessageLogs extends HomeMessage
{
	// 6: default parameters request
	private static final PbHomeMessage DFLT_HOME_MSG_LOGS_DEFAULT_PARAMS = PbHomeMessage.newBuilder()
			.setType(PbHomeMessageType.HOME_MSG_GENERATE_LOGS)
			.addMessageData(PbHomeMessageData.newBuilder()
					.setIntValue(6))
					.build();

	/**
	 * Result code taken from a failed generate-logs reply.
	 */
	private RemoteInt mResult = new RemoteInt(false);
	private RemoteValue<HomeRequestStatus> mHomeRequestStatus = new RemoteValue<HomeRequestStatus>(true, HomeRequestStatus.REQ_HOME_UNKNOWN);
	private RemoteValue<String> mSendTo = new RemoteValue<String>(true, "");
	private RemoteValue<String> mSubject = new RemoteValue<String>(false, "");
	private RemoteValue<String> mBody = new RemoteValue<String>(false, "");

	public HomeMessageLogs() {
		super(HomeMessageType.HOME_MSG_GENERATE_LOGS);
	}

	public boolean hasSendto() {
		return mSendTo.isInitialized();
	}

	public void setSendTo(String sendto) {
		mSendTo.update(sendto);
	}

	public String getSendto() {
		return mSendTo.getValue();
	}

	public boolean hasSubject() {
		return mSubject.isInitialized();
	}

	public void setSubject(String subject) {
		mSubject.update(subject);
	}

	public String getSubject() {
		return mSubject.getValue();
	}

	public boolean hasBody() {
		return mBody.isInitialized();
	}

	public void setBody(String body) {
		mBody.update(body);
	}

	public String getBody() {
		return mBody.getValue();
	}

	public boolean hasResult() {
		return mResult.isInitialized();
	}

	public int getResult() {
		return mResult.getValue();
	}

	public boolean hasStatus() {
		return mHomeRequestStatus.isInitialized();
	}

	public void resetStatus() {
		mHomeRequestStatus.reset();
	}

	public HomeRequestStatus getStatus() {
		return mHomeRequestStatus.getValue();
	}


	public PbHomeMessage getRequestDefaultParams() {
		return DFLT_HOME_MSG_LOGS_DEFAULT_PARAMS;
	}

	// 1: generate and send logs request
	public PbHomeMessage getRequestGenerateLogs(String sendto, String subject, String body) {
		// Data items are the selector 1, then send-to, subject and body, the same positions a
		// selector-6 reply uses. Protobuf builders reject null strings with a
		// NullPointerException.
		return PbHomeMessage.newBuilder()
				.setType(PbHomeMessageType.HOME_MSG_GENERATE_LOGS)
				.addMessageData(PbHomeMessageData.newBuilder()
						.setIntValue(1))
						.addMessageData(PbHomeMessageData.newBuilder()
								.setStringValue(sendto))
								.addMessageData(PbHomeMessageData.newBuilder()
										.setStringValue(subject))
										.addMessageData(PbHomeMessageData.newBuilder()
												.setStringValue(body))
												.build();
	}

	@Override
	public void onHomeDisconnected() {
		mResult.reset();
		mHomeRequestStatus.reset();
		mSendTo.reset();
		mSubject.reset();
		mBody.reset();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("{HomeMessageLogs status : ");
		builder.append(getStatus());
		builder.append(", ");
		builder.append(super.toString());
		builder.append("}");
		return builder.toString();
	}

	/**
	 * The status is applied first because the selector cases test it. For example, a reply with
	 * status REQ_HOME_REQ_COMPLETED and data [6, a, b, c] sets send-to a, subject b and body c,
	 * and returns true if any of them changed.
	 */
	@Override
	public boolean updateFrom(PbHomeMessage message) {
		boolean update = false;

		if (message.hasType() && message.getType() == PbHomeMessageType.HOME_MSG_GENERATE_LOGS) {

			int dataCount = message.getMessageDataCount();

			if (message.hasStatus()) {
				update |= mHomeRequestStatus.update(HomeRequestStatus.fromPbHomeMessageType(message.getStatus(), HomeRequestStatus.REQ_HOME_UNKNOWN));
			}
			if (dataCount > 0) {

				PbHomeMessageData msgData = message.getMessageData(0);
				if (!msgData.hasIntValue()) {
					// A first item without an integer clears the flag, so even a status change in
					// the same message is not reported.
					update = false;
				} else {
					// Selectors other than 1 and 6 leave everything but the status untouched.
					switch (msgData.getIntValue()) {
					case 1: // reply to a generate logs request
						// Only a failed reply with a second integer item carries a result, and any
						// other status leaves mResult as it was.
						if (mHomeRequestStatus.getValue() == HomeRequestStatus.REQ_HOME_REQ_FAILED && dataCount > 1) {
							// that's a result int value
							msgData = message.getMessageData(1);
							if (msgData.hasIntValue()) {
								update |= mResult.update(msgData.getIntValue());
							}
						}
						break;
					case 6: // reply to a default parameters request
						// Fewer than four items, or any status other than completed, leaves the
						// defaults unchanged. Items without a string are skipped one by one.
						if (mHomeRequestStatus.getValue() == HomeRequestStatus.REQ_HOME_REQ_COMPLETED && dataCount >= 4) {

							PbHomeMessageData msgData1 = message.getMessageData(1);
							PbHomeMessageData msgData2 = message.getMessageData(2);
							PbHomeMessageData msgData3 = message.getMessageData(3);

							if (msgData1.hasStringValue()) {
								update |= mSendTo.update(msgData1.getStringValue());
							}
							if (msgData2.hasStringValue()) {
								update |= mSubject.update(msgData2.getStringValue());
							}
							if (msgData3.hasStringValue()) {
								update |= mBody.update(msgData3.getStringValue());
							}
						}
						break;
					}
				}
			}
		}
		return update;
	}

	/**
	 * Only the send-to value decides whether the defaults still need requesting. When they do, the
	 * type is followed by selector 6, so the connection's get query doubles as a
	 * default-parameters request.
	 */
	@Override
	public boolean addUpdate(PbHomeMessage.Builder homeMessageQuery) {
		boolean result;
		// send only once if needed
		if (mSendTo.needsRequest()) {
			super.addTo(homeMessageQuery);
			homeMessageQuery.addMessageData(PbHomeMessageData.newBuilder().setIntValue(6));
			mSendTo.setRequested();
			result = true;
		} else {
			result = false;
		}
		return result;
	}
}
