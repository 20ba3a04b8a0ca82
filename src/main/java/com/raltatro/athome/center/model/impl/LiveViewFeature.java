/*
 * Tracks a peripheral's live-view state from PbLiveView protobuf messages: whether the view is on,
 * the stream connection parameters, a static remote port, a port-forwarding status, and one
 * RequestStatus per request type. updateFrom reads the incoming requests into these values and
 * copies changed connection fields into mLiveViewConnectionInfo, which getStreamConnectionInfo
 * hands out through clone(). addUpdate adds a bulk query for connection data, static port and port
 * forwarding to a caller's peripheral builder. The request*, set* and updatePortForwarding methods
 * each reset the matching status, then send a single-request query through PeripheralManager. The
 * connection callbacks reset values, and setRemoteConnectionInfo decides from the selected home
 * whether the stream counts as remote.
 */
package com.raltatro.athome.center.model.impl;

import android.util.Log;

import com.raltatro.athome.center.constants.FeatureType;
import com.raltatro.athome.center.model.ILiveViewFeature;
import com.raltatro.athome.center.model.IPeripheral.RequestStatus;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeConnection;
import com.raltatro.athome.center.protocol.HomeManager;
import com.raltatro.athome.center.protocol.Queries;
import com.raltatro.athome.center.ui.liveview.LiveViewConnectionInfo;
import com.raltatro.athome.lib.protocol.AppProtocol.PbLiveView;
import com.raltatro.athome.lib.protocol.AppProtocol.PbLiveView.PbLiveViewRequest;
import com.raltatro.athome.lib.protocol.AppProtocol.PbLiveView.PbLiveViewRequestType;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheral;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheralRequest;
import com.raltatro.athome.lib.protocol.AppProtocol.PbPeripheralRequest.PbPeripheralRequestData;
import com.raltatro.athome.lib.protocol.PortForwarding;
import com.google.protobuf.AbstractMessage;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LiveViewFeature extends BaseFeature implements ILiveViewFeature {
	private final static String TAG = "LiveViewFeature";
	
	/**
	 * Gates the bulk query in addUpdate; onConnectionOnline resets it and onConnectionOffline
	 * soft-resets it.
	 */
	private final RemoteBool mRequestInfo = new RemoteBool(true);

	/**
	 * On/off state as last reported by a REQ_LIVEVIEW_START_STOP reply; isEnabled returns it.
	 */
	private final RemoteBool mState = new RemoteBool(false);
	
	// Remember the connection params here
	private final RemoteValue<String> mStreamIp = new RemoteValue<String>(false, null);
	private final RemoteValue<String> mStreamUsername = new RemoteValue<String>(false, null);
	private final RemoteValue<String> mStreamPassword = new RemoteValue<String>(false, null);
	private final RemoteInt mStreamPort = new RemoteInt(false);
	private final RemoteValue<String> mStreamRemoteIp = new RemoteValue<String>(false, null);
	private final RemoteInt mStreamRemotePort = new RemoteInt(false);
	/**
	 * Filled from data slot 5; when a reply carries fewer than six entries this stays unchanged
	 * and the connection info gets camera type 1 instead.
	 */
	private final RemoteInt mStreamCameraType = new RemoteInt(false);

	/**
	 * Filled only by REQ_LIVEVIEW_STATIC_REMOTE_PORT replies; kept apart from mStreamRemotePort,
	 * which comes from the connection data.
	 */
	private final RemoteInt mStreamStaticRemotePort = new RemoteInt(false);

	/**
	 * Can arrive with connection-data, static-port or port-forwarding replies, and each of these
	 * overwrites it.
	 */
	private final RemoteValue<PortForwarding> mPortForwarding = new RemoteValue<PortForwarding>(false, null);
	
	/**
	 * Copy of the stream fields plus the remote-connection flag; fields are set only when the
	 * matching remote value reports a change.
	 */
	private LiveViewConnectionInfo mLiveViewConnectionInfo = new LiveViewConnectionInfo();
	
	/**
	 * Holds an entry for every PbLiveViewRequestType (filled in the constructor), so the get calls
	 * below never need a null check.
	 */
	private Map<PbLiveViewRequestType, RemoteValue<RequestStatus>> mReportStatus = new HashMap<PbLiveViewRequestType, RemoteValue<RequestStatus>>();

	public LiveViewFeature(IPeripheralInternal peripheral) {
		super(peripheral, FeatureType.LIVEVIEW);
		PbLiveViewRequestType[] values = PbLiveViewRequestType.values();
		if(values != null) {
			for(int i = 0; i < values.length; i++) {
				mReportStatus.put(values[i], new RemoteValue<RequestStatus>(true,  RequestStatus.REQ_UNKNOWN));
			}
		}
		// Runs at construction so isRemoteConnection has a value before onConnectedToHome is first
		// called.
		setRemoteConnectionInfo();		
	}


	@Override
	public boolean providesActions() {
		return false;
	}

	@Override
	public boolean providesTriggers() {
		return false;
	}

	@Override
	public boolean updateFrom(AbstractMessage featureMessage) {
		boolean changed = false;
		if (featureMessage instanceof PbLiveView) {
			PbLiveView pbLiveView = (PbLiveView) featureMessage;
			if(pbLiveView.getLiveViewRequestCount() > 0) {
				List<PbLiveViewRequest> requests = pbLiveView.getLiveViewRequestList();
				for(PbLiveViewRequest req : requests) {
					if(req.hasType() && req.hasRequest()) {
						PbLiveViewRequestType reqType = req.getType();
						
						PbPeripheralRequest request = req.getRequest();
						if(request.hasStatus()) {
							RemoteValue<RequestStatus> status = this.mReportStatus.get(reqType);
							// The raw status is converted through RequestStatus.MAPPING before
							// being stored for this request type.
							changed |= status.update(RequestStatus.MAPPING.getByKey(request.getStatus()));
						}
						
						switch (reqType) {
						
						case REQ_LIVEVIEW_START_STOP:
						{
							// Only the first data entry's bool is read; extra entries are ignored.
							if(request.getRequestDataCount() > 0) {
								PbPeripheralRequestData data = request.getRequestData(0);
								if(data.hasBoolValue())
									changed |= this.mState.update(data.getBoolValue());
							}							
							break;
						}
						case REQ_LIVEVIEW_STREAM_CONNECTION_DATA:
						{						
							// Data is positional: 0 ip, 1 port, 2 username, 3 password, 4 remote
							// port, 5 camera type, 6 remote ip. With fewer than five entries no
							// field is read, but the port-forwarding status below is still
							// applied.
							if(request.getRequestDataCount() >= 5) {
								boolean dataChanged;
								PbPeripheralRequestData data = request.getRequestData(0);
								if(data.hasStringValue()) {
									dataChanged = this.mStreamIp.update(data.getStringValue());
									changed |= dataChanged;
									// The connection info is written only when the value changed,
									// so repeated identical replies leave it untouched.
									if (dataChanged)
										mLiveViewConnectionInfo.setIp(mStreamIp.getValue());

								}
								data = request.getRequestData(1);
								if(data.hasIntValue()) {
									dataChanged = this.mStreamPort.update(data.getIntValue());
									changed |= dataChanged;
									if (dataChanged)
										mLiveViewConnectionInfo.setPort(mStreamPort.getValue());
								}
								data = request.getRequestData(2);
								if(data.hasStringValue()) {
									dataChanged = this.mStreamUsername.update(data.getStringValue());
									changed |= dataChanged;
									if (dataChanged)
										mLiveViewConnectionInfo.setUsername(mStreamUsername.getValue());
								}
								data = request.getRequestData(3);
								if(data.hasStringValue()) {
									dataChanged = this.mStreamPassword.update(data.getStringValue());
									changed |= dataChanged;
									if (dataChanged)
										mLiveViewConnectionInfo.setPassword(mStreamPassword.getValue());
								}
								data = request.getRequestData(4);
								if(data.hasIntValue()) {
									dataChanged = this.mStreamRemotePort.update(data.getIntValue());
									changed |= dataChanged;
									if (dataChanged)
										mLiveViewConnectionInfo.setRemotePort(mStreamRemotePort.getValue());
								}
								if(request.getRequestDataCount() >= 6) {
									data = request.getRequestData(5);
									if(data.hasIntValue()) {
										dataChanged = this.mStreamCameraType.update(data.getIntValue());
										changed |= dataChanged;
										if (dataChanged)
											mLiveViewConnectionInfo.setCameraType(mStreamCameraType.getValue());
									}
								} else {
									// Example: a five-entry reply sets camera type 1 in the
									// connection info without touching mStreamCameraType or the
									// changed flag.
									mLiveViewConnectionInfo.setCameraType(1);
								}
								// Once this remote ip is initialized, setRemoteConnectionInfo no
								// longer replaces it with the home's address.
								if(request.getRequestDataCount() >= 7) {
									data = request.getRequestData(6);
									if(data.hasStringValue()) {
										dataChanged = this.mStreamRemoteIp.update(data.getStringValue());
										changed |= dataChanged;
										if (dataChanged)
											mLiveViewConnectionInfo.setRemoteIp(mStreamRemoteIp.getValue());
									}
								}
							}
							if(req.hasPortForwardingStatus()) {
								changed |= mPortForwarding.update(PortForwarding.convertFromProtobuf(req.getPortForwardingStatus()));
							}
							break;
						}
						case REQ_LIVEVIEW_STATIC_REMOTE_PORT:
							// Only the first entry's int is read; a reply without data can still
							// carry the port-forwarding status.
							if(request.getRequestDataCount() >= 1) {
								PbPeripheralRequestData data = request.getRequestData(0);
								if(data.hasIntValue())
									changed |= this.mStreamStaticRemotePort.update(data.getIntValue());
							}
							// the port forwarding status might also be present
							if(req.hasPortForwardingStatus()) {
								changed |= mPortForwarding.update(PortForwarding.convertFromProtobuf(req.getPortForwardingStatus()));
							}
							break;
						case REQ_LIVEVIEW_UPDATE_PORT_FORWARDING:
							if(req.hasPortForwardingStatus()) {
								changed |= mPortForwarding.update(PortForwarding.convertFromProtobuf(req.getPortForwardingStatus()));
							}
							break;
						}
					}
				}
			}
			
		}
		return changed;
	}

	@Override
	public boolean addUpdate(PbPeripheral.Builder peripheralQuery) {
		boolean requested = false;
		if (mRequestInfo.needsRequest()) {
			RemoteValue<RequestStatus> status = this.mReportStatus.get(PbLiveViewRequestType.REQ_LIVEVIEW_STREAM_CONNECTION_DATA);
			status.reset();
			RemoteValue<RequestStatus> remotePortStatus = this.mReportStatus.get(PbLiveViewRequestType.REQ_LIVEVIEW_STATIC_REMOTE_PORT);
			remotePortStatus.reset();
			
			peripheralQuery.setLiveView(PbLiveView.newBuilder()
					.addLiveViewRequest(PbLiveViewRequest.newBuilder().setType(PbLiveViewRequestType.REQ_LIVEVIEW_STREAM_CONNECTION_DATA))
					.addLiveViewRequest(PbLiveViewRequest.newBuilder().setType(PbLiveViewRequestType.REQ_LIVEVIEW_STATIC_REMOTE_PORT))
			.addLiveViewRequest(PbLiveViewRequest.newBuilder().setType(PbLiveViewRequestType.REQ_LIVEVIEW_UPDATE_PORT_FORWARDING))
			);
			mRequestInfo.setRequested();
			
			requested = true;
		}
		
		return requested;
	}

    @Override
    public void onConnectionOffline() {
        // Reset connection info
        mRequestInfo.softReset();
        
        mState.softReset();

        PbLiveViewRequestType[] values = PbLiveViewRequestType.values();
        if(values != null) {
            for(int i = 0; i < values.length; i++) {
                RemoteValue<RequestStatus> status = mReportStatus.get(values[i]);
                status.reset();
            }
        }

    }

	@Override
	public void onConnectedToHome() {
		// The base handling runs first, then the remote flag is recomputed for the newly connected
		// home.
		super.onConnectedToHome();
		setRemoteConnectionInfo();
		
	}

	private void setRemoteConnectionInfo() {
		Home home = HomeManager.getInstance().getSelectedHome();
		Log.d(TAG,"setRemoteConnectionInfo");
		if (home != null && home.state()==Home.ConnectionState.STATE_CONNECTED && home.connectionType()==HomeConnection.ConnectionType.STUN_SOCKET) {
			InetAddress inetAddress = home.getInetAddress();
			Log.d(TAG,"setRemoteConnectionInfo inetAddress="+inetAddress);
			if (inetAddress.isSiteLocalAddress()) {
				mLiveViewConnectionInfo.setRemoteConnection(false);
			} else {
				if (! mStreamRemoteIp.isInitialized()) {
					mLiveViewConnectionInfo.setRemoteIp(inetAddress.getHostAddress());
				}
				mLiveViewConnectionInfo.setRemoteConnection(true);
			}
		} else {
			Log.d(TAG,"setRemoteConnectionInfo ELSE");
			
			mLiveViewConnectionInfo.setRemoteConnection(false);
		}
	}
	
	@Override
	public boolean isRemoteConnection() {
		return mLiveViewConnectionInfo.isRemoteConnection();
	}
	
	@Override
	public void onConnectionOnline() {
		mState.reset();
		mRequestInfo.reset();
		mStreamStaticRemotePort.reset();
		mPortForwarding.reset();
	}

	@Override
	public void requestLiveViewState(boolean enabled) {
		RemoteValue<RequestStatus> status = this.mReportStatus.get(PbLiveViewRequestType.REQ_LIVEVIEW_START_STOP);
		status.reset();
		
		final PbPeripheral.Builder pbPeripheral = getPeripheral().asPbPeripheral();
		pbPeripheral.setLiveView(
				PbLiveView.newBuilder().addLiveViewRequest(
						PbLiveViewRequest.newBuilder().setType(PbLiveViewRequestType.REQ_LIVEVIEW_START_STOP)
						.setRequest(PbPeripheralRequest.newBuilder().addRequestData(
								PbPeripheralRequestData.newBuilder().setBoolValue(enabled))))
				);
		PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeripheral.build()));		
	}
	
	@Override
	public void requestStreamConnectionInfo() {
		RemoteValue<RequestStatus> status = this.mReportStatus.get(PbLiveViewRequestType.REQ_LIVEVIEW_STREAM_CONNECTION_DATA);
		status.reset();
		
		final PbPeripheral.Builder pbPeripheral = getPeripheral().asPbPeripheral();
		pbPeripheral.setLiveView(
				PbLiveView.newBuilder().addLiveViewRequest(
						PbLiveViewRequest.newBuilder().setType(PbLiveViewRequestType.REQ_LIVEVIEW_STREAM_CONNECTION_DATA)
						)
				);
		PeripheralManager.getInstance().send(Queries.newGetQuery(pbPeripheral.build()));		
	}
	
	@Override
	public boolean isEnabled() {
		return mState.getValue();
	}
	
	@Override
	public LiveViewConnectionInfo getStreamConnectionInfo() {
		return mLiveViewConnectionInfo.clone();
	}


	@Override
	public String toString() {
		return "LiveView:"+isEnabled()+"/ " + mLiveViewConnectionInfo;
	}

	@Override
	public void requestStaticRemotePortConfig() {
		RemoteValue<RequestStatus> status = this.mReportStatus.get(PbLiveViewRequestType.REQ_LIVEVIEW_STATIC_REMOTE_PORT);
		status.reset();
		
		final PbPeripheral.Builder pbPeripheral = getPeripheral().asPbPeripheral();
		pbPeripheral.setLiveView(
				PbLiveView.newBuilder().addLiveViewRequest(
						PbLiveViewRequest.newBuilder().setType(PbLiveViewRequestType.REQ_LIVEVIEW_STATIC_REMOTE_PORT)
						)
				);
		PeripheralManager.getInstance().send(Queries.newGetQuery(pbPeripheral.build()));		
	}

	@Override
	public void setStaticRemotePortConfig(int remotePort) {
		RemoteValue<RequestStatus> status = this.mReportStatus.get(PbLiveViewRequestType.REQ_LIVEVIEW_STATIC_REMOTE_PORT);
		status.reset();
		
		final PbPeripheral.Builder pbPeripheral = getPeripheral().asPbPeripheral();
		pbPeripheral.setLiveView(
				PbLiveView.newBuilder().addLiveViewRequest(
						PbLiveViewRequest.newBuilder().setType(PbLiveViewRequestType.REQ_LIVEVIEW_STATIC_REMOTE_PORT)
						.setRequest(PbPeripheralRequest.newBuilder().addRequestData(
										PbPeripheralRequestData.newBuilder().setIntValue(remotePort))))
									);
		PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeripheral.build()));		
	}

	@Override
	public boolean hasStaticRemotePortConfig() {
		return mStreamStaticRemotePort.isInitialized();
	}

	@Override
	public int getStaticRemotePortConfig() {
		// Use hasStaticRemotePortConfig to tell a reported port from the initial value.
		return mStreamStaticRemotePort.getValue();
	}

	@Override
	public void updatePortForwarding() {
		RemoteValue<RequestStatus> status = this.mReportStatus.get(PbLiveViewRequestType.REQ_LIVEVIEW_UPDATE_PORT_FORWARDING);
		status.reset();
		
		final PbPeripheral.Builder pbPeripheral = getPeripheral().asPbPeripheral();
		pbPeripheral.setLiveView(
				PbLiveView.newBuilder().addLiveViewRequest(
						PbLiveViewRequest.newBuilder().setType(PbLiveViewRequestType.REQ_LIVEVIEW_UPDATE_PORT_FORWARDING)
						)
				);
		PeripheralManager.getInstance().send(Queries.newSetQuery(pbPeripheral.build()));		
	}


	@Override
	public boolean hasPortForwardingStatus() {
		return mPortForwarding.isInitialized();
	}


	@Override
	public PortForwarding getPortForwardingStatus() {
		return mPortForwarding.getValue();
	}
}
