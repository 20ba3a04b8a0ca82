/*
 * Runs an Android service that listens on UDP port 9994 for protobuf advertisement datagrams and
 * hands each decoded one to a single static handler on the main thread. Callers use startListening
 * and stopListening, which set or clear that handler and send START or STOP intents.
 * onStartCommand then submits or cancels a BroadcastWorker on a one-thread executor. The worker
 * blocks on receive, parses each datagram, pairs it with the sender address and posts it through a
 * main-looper Handler, which reads the current handler only at delivery time.
 */
package com.raltatro.athome.lib.broadcast;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.raltatro.athome.lib.protocol.BroadcastAdvertisement;
import com.raltatro.athome.lib.utils.NamedThreadFactory;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.DatagramChannel;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BroadcastAdvertisementListener extends Service {
	
	protected static final boolean DBG = false;
	
	protected static final String TAG = "BroadcastListener";
	
	private static final int BROADCAST_PORT = 9994;
	
	private static final String ACTION_START   = "com.raltatro.athome.lib.action.START_LISTEN";
	private static final String ACTION_STOP    = "com.raltatro.athome.lib.action.STOP_LISTEN";
	
	private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());
	
	public static class AdvertisementData {
		public final boolean isValid;
		public final String homeName;
		public final UUID gatewayId;
		public final UUID homeId;
		public final InetAddress inetAddress;
		
		/**
		 * Each UUID is parsed on its own, and a malformed or null string logs and leaves that
		 * field null instead of throwing; for example, a home id of "abc" gives a null homeId and
		 * isValid false.
		 */
		AdvertisementData(BroadcastAdvertisement.PbAdvertisementData rawData, InetAddress inetAddress) {
			this.homeName = rawData.getHomeName();
			
			// construct UUID objects
			UUID uuid;
			
			try{
				uuid = UUID.fromString(rawData.getGatewayId());
			} catch(IllegalArgumentException e) {
				Log.e(TAG, "Invalid gateway UUID");
				uuid = null;
			} catch(NullPointerException e) {
				Log.e(TAG, "Invalid gateway UUID");
				uuid = null;
			}
			
			this.gatewayId = uuid;

			try{
				uuid = UUID.fromString(rawData.getHomeId());
			} catch(IllegalArgumentException e) {
				Log.e(TAG, "Invalid home UUID");
				uuid = null;
			} catch(NullPointerException e) {
				Log.e(TAG, "Invalid home UUID");
				uuid = null;
			}
			
			this.homeId = uuid;
			
			this.inetAddress = inetAddress;
			
			isValid = (homeName != null && homeId != null && gatewayId != null && inetAddress != null);
		}
	}
	
	public interface BroadcastAdvertisementHandler {
		public void onBroadcastAdvertisementReceived(AdvertisementData data);
	}

	/**
	 * Static so the static worker and the posted runnables can reach it; it is written on the
	 * caller's thread and read on the main thread.
	 */
	private static BroadcastAdvertisementHandler mListener = null;

	public static void startListening(Context context, BroadcastAdvertisementHandler listener) {
		// Set before the service is started, so the first advertisements already find a handler.
		mListener = listener;

		final Intent broadcastListenerIntent = new Intent(context, BroadcastAdvertisementListener.class);
		broadcastListenerIntent.setAction(ACTION_START);
		context.startService(broadcastListenerIntent);
	}

	public static void stopListening(Context context) {
		final Intent broadcastListenerIntent = new Intent(context, BroadcastAdvertisementListener.class);
		broadcastListenerIntent.setAction(ACTION_STOP);
		context.startService(broadcastListenerIntent);
		// Cleared after the stop is sent, so runnables still queued on the main looper skip
		// delivery.
		mListener = null;
	}

	/**
	 * One thread, so a resubmitted worker waits in the queue until a cancelled one has exited and
	 * released the port.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("BroadcastListener", NamedThreadFactory.Priority.BACKGROUND));

	private Future<?> mTask;

	private final BroadcastWorker mRunner = new BroadcastWorker();
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		int retval = Service.START_NOT_STICKY;
		if (ACTION_START.equals(action)) {
			startTask();
			// Asks the system to restart the service and redeliver this START intent if the
			// process is killed.
			retval = Service.START_REDELIVER_INTENT;
		} else if (ACTION_STOP.equals(action)) {
			stopTask();
			stopSelf();
		}

		return retval;
	}
	
	private void startTask() {
		// Repeated START intents leave a live worker alone, so a second socket is never bound to
		// the port.
		if (mTask == null || mTask.isCancelled() || mTask.isDone()) {
			mTask = mExecutor.submit(mRunner);
		}
	}
	
	private void stopTask() {
		if (mTask != null) {
			// Interrupting the worker closes its interruptible channel mid-receive, which raises
			// ClosedByInterruptException and ends the loop.
			mTask.cancel(true);
			mTask = null;
		}
		stopSelf();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// shutdownNow interrupts a running worker, which closes its socket.
		mExecutor.shutdownNow();
	}
	
	private static class BroadcastWorker implements Runnable {
		
		public void run() {
			Log.d(TAG, "Starting to listen for broadcasts");
			DatagramChannel client = null;
		
			try {
				client = DatagramChannel.open();
				client.socket().bind(new InetSocketAddress(BROADCAST_PORT));
				
				// A datagram longer than 1024 bytes has its excess silently dropped by receive, so
				// its parse is likely to fail.
				final byte[] bufferRaw = new byte[1024];
				final ByteBuffer buffer = ByteBuffer.wrap(bufferRaw);
				while(!Thread.interrupted()) {
					// Resets position to 0 and limit to capacity; after receive, position equals
					// the datagram length used for parsing.
					buffer.clear();					
					final InetSocketAddress remote = (InetSocketAddress)client.receive(buffer);
					
					final BroadcastAdvertisement.PbAdvertisementData pbPacket;
					try {
						pbPacket = BroadcastAdvertisement.PbAdvertisementData.PARSER.parseFrom(bufferRaw, 0, buffer.position());
					}
					catch(InvalidProtocolBufferException e) {
						// skip datagrams that are not advertisements
						continue;
					}
					
					// Invalid data is posted too, so the handler must check isValid.
					postToUiThread(new AdvertisementData(pbPacket, remote.getAddress()));
				}
				
			} catch (ClosedByInterruptException e) {
				// do nothing, just exit
				
			} catch (Throwable e) {
				// Other failures, such as the port already being in use at bind, end the worker
				// while the service stays up until the next START.
				Log.e(TAG, "", e);
				
			} finally {
				// Runs on every exit path, freeing the port for a later worker.
				closeSilently(client);
			}
			
			Log.d (TAG, "Stopped to listen for broadcasts");
		}
	}

	private static void postToUiThread(final AdvertisementData data) {
		UI_HANDLER.post(new Runnable() {
			@Override
			public void run() {
				if(mListener != null)
					mListener.onBroadcastAdvertisementReceived(data);
			}
		});
	}

	/**
	 * Accepts null because open may have thrown before a channel existed.
	 */
	private static void closeSilently(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// Ignore.
			}
		}
	}
}
