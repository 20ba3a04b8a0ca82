/*
 * Turns text server entries of the form scheme:host[:port][?transport=...] into host, port and
 * transport triples, sorted into a STUN list and a TURN list. Each call to parse appends to the
 * same two lists, and the getters return those lists themselves, not copies. Each ServerAddress
 * later yields an ice4j TransportAddress.
 */
package com.raltatro.athome.lib.connect.ice;

import com.raltatro.athome.lib.error.RaltatroErrorTypeException;

import java.util.ArrayList;
import java.util.List;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;

public class ServerAddressFactory {

	private static final int STUN_SERVER_PORT = 19302;
	private static final int TURN_SERVER_PORT = 3478;
	private static final ServerAddress[] mStunAddresses = {
	};
	
	private final List<ServerAddress> mTurn = new ArrayList<ServerAddressFactory.ServerAddress>();
	private final List<ServerAddress> mStun = new ArrayList<ServerAddressFactory.ServerAddress>();
	
	/**
	 * Entries with no colon, or whose scheme is neither stun nor turn, are skipped. Example:
	 * turn:relay:443?transport=tcp splits into turn, relay and 443?transport=tcp, giving a TURN
	 * entry relay:443 TCP. stun:relay gives relay with the STUN default port over UDP. A
	 * non-numeric port makes Integer.parseInt throw.
	 */
	public void parse(List<String> servers) throws RaltatroErrorTypeException {
		for(String server : servers) {
			String[] args = server.split(":");
			Transport proto = Transport.UDP;
			if (args.length > 1  && ("stun".equals(args[0]) || "turn".equals(args[0]))) { 
				boolean turn = "turn".equals(args[0]); 
				String[] host_trans = args[1].split("\\?");
				String url = host_trans[0];
				// The transport follows the port when there is one, otherwise the host.
				String[] port_trans = args.length >= 3 ? args[2].split("\\?") : host_trans;
				int port;
				
				if (port_trans.length >= 2) {
					String[] transport_args = port_trans[1].split("=");
					// Only a value equal to TCP's string form switches to TCP; any other or
					// missing value leaves UDP.
					if (transport_args.length > 1 && Transport.TCP.toString().equals(transport_args[1])) {
						proto = Transport.TCP;
					}
				} 
				// Without a port, the default depends on the scheme.
				if (args.length >= 3) {
					port = Integer.parseInt(port_trans[0]);
				} else {
					if (turn) {
						port = TURN_SERVER_PORT;
					} else {
						port = STUN_SERVER_PORT;
					}	
				}
				
				ServerAddress addr = new ServerAddress(url, port, proto);
				if (turn) {
					mTurn.add(addr);
				} else {
					mStun.add(addr);
				}
			}
			
		}
	}

	public List<ServerAddress> getStunServers() {
		return mStun;
	}

	public List<ServerAddress> getTurnServers() {
		return mTurn;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("STUN:");
		for(ServerAddress addr : mStun) {
			sb.append(addr.toString());
			sb.append(',');
		}
		sb.append("TURN:");
		for(ServerAddress addr : mTurn) {
			sb.append(addr.toString());
			sb.append(',');
		}
		
		return sb.toString();
	}
	
	public static class ServerAddress {
		private final String mAddress;
		private final int mPort;
		private final Transport mProto;

		public ServerAddress(String address, int port, Transport proto) {
			super();
			this.mAddress = address;
			this.mPort = port;
			this.mProto = proto;
		}

		public TransportAddress getTransportAddress() {
			return new TransportAddress(mAddress, mPort, mProto);
		}
		
		@Override
		public String toString() {
			// Renders as host:port TRANSPORT; the factory's toString joins these, each followed by
			// a comma.
			return mAddress + ":" + mPort + " " + mProto.toString();
		}
	}
}
