/*
 * Stand-in for the SmartCam device: a plain BLE peripheral that holds its own state in the GATT
 * services it offers (device information, hardware status, battery, PIR presence, audio alert and
 * the camera service), answers the writes the app makes, sends notifications through a Link, and
 * packs the pictures and sounds its camera captures into the packets of its camera data stream.
 * A test glue puts it behind the Bluetooth shadows; nothing here is the device's own firmware.
 */
package com.raltatro.athome.smartcam;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SmartCamDevice {

	/** How the device reaches the phone: notifications and dropping the link. */
	public interface Link {
		void notify(BluetoothGattCharacteristic characteristic);
		void disconnect();
	}

	public static final int TYPE = 9;
	public static final int VENDOR_ID = 207;

	static final UUID CLIENT_CONFIG = uuid(0x2902);

	static final UUID DEVICE_INFO = uuid(0x180a), SYSTEM_ID = uuid(0x2a23), MODEL = uuid(0x2a24),
			UPDATER_REV = uuid(0x2a26), HW_REV = uuid(0x2a27), SW_REV = uuid(0x2a28), PID_VID = uuid(0x2a50);
	static final UUID HARDWARE = uuid(0xf008), HW_STATUS = uuid(0xf880), HW_RESET = uuid(0xf881),
			HW_ACTION = uuid(0xf882);
	static final UUID BATTERY = uuid(0x180f), BATTERY_LEVEL = uuid(0x2a19), BATTERY_LOW_THRESHOLD = uuid(0xf8d0),
			BATTERY_LOW = uuid(0xf8d1);
	static final UUID PRESENCE = uuid(0xf002), PRESENCE_DETECT = uuid(0xf820), PRESENCE_DURATION = uuid(0xf821),
			PRESENCE_MIN_PERIOD = uuid(0xf822);
	static final UUID AUDIO_ALERT = uuid(0xf00a), AUDIO_ENABLE = uuid(0xf8a0), AUDIO_DETECTED = uuid(0xf8a1),
			AUDIO_LEVEL = uuid(0xf8a2);
	static final UUID CAMERA = uuid(0xf00b), CAM_STATE = uuid(0xf8b0), CAM_MODE = uuid(0xf8b1),
			CAM_COMMAND = uuid(0xf8b2), CAM_DATA = uuid(0xf8b3), AUDIO_TIMERANGE = uuid(0xf8b4),
			AUDIO_RANGE_ENABLE = uuid(0xf8b5), PAS_TIMERANGE = uuid(0xf8b6), PAS_RANGE_ENABLE = uuid(0xf8b7),
			VIDEO_TIMERANGE = uuid(0xf8b8), VIDEO_RANGE_ENABLE = uuid(0xf8b9), VIDEO_RECORD_DURATION = uuid(0xf8ba),
			RECORD = uuid(0xf8bc), VIDEO_PARAMS = uuid(0xf8bd), RTC = uuid(0xf8be);

	private static final int R = BluetoothGattCharacteristic.PROPERTY_READ;
	private static final int W = BluetoothGattCharacteristic.PROPERTY_WRITE;
	private static final int N = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

	/** Camera states, as the camera service reports them. */
	public static final int CAM_OFF = 0, CAM_RUNNING = 1;

	/** Data stream types and packet sizes of the camera data notifications. */
	private static final int STREAM_PICTURE = 1, STREAM_SOUND = 3;
	private static final int HEADER_LEN = 19, PAYLOAD_LEN = 19;

	private final List<BluetoothGattService> mServices = new ArrayList<BluetoothGattService>();
	private Link mLink;
	private int mResets = 0;
	private int mSeqNum = 0;
	private ByteArrayOutputStream mCommand = null;
	private int mCommandLength = 0;

	public SmartCamDevice() {
		BluetoothGattService info = service(DEVICE_INFO);
		add(info, SYSTEM_ID, R, new byte[] {0x21, 0x43, 0x65, (byte) 0x87, 0x09, 0x5c, 0x04, 0x00});
		add(info, MODEL, R, "SmartCam".getBytes());
		add(info, UPDATER_REV, R, "3;1".getBytes());
		add(info, HW_REV, R, "2;4".getBytes());
		add(info, SW_REV, R, "25;2".getBytes());
		add(info, PID_VID, R, new byte[] {0x01, (byte) VENDOR_ID, 0x00, TYPE, 0x00, 0x01, 0x00});

		BluetoothGattService hw = service(HARDWARE);
		// count, then (type, status) pairs: BLE I2C, BLE SPI, Connexant I2C all fine
		add(hw, HW_STATUS, R, new byte[] {3, 0, 0, 1, 0, 2, 0});
		add(hw, HW_RESET, W, null);
		add(hw, HW_ACTION, W, null);

		BluetoothGattService battery = service(BATTERY);
		add(battery, BATTERY_LEVEL, R | N, new byte[] {87});
		add(battery, BATTERY_LOW_THRESHOLD, R | W | N, new byte[] {10});
		add(battery, BATTERY_LOW, R, new byte[] {0});

		BluetoothGattService presence = service(PRESENCE);
		add(presence, PRESENCE_DETECT, R | N, new byte[] {0});
		add(presence, PRESENCE_DURATION, R | W, uint32(30000));
		add(presence, PRESENCE_MIN_PERIOD, R | W, uint32(5));

		BluetoothGattService audio = service(AUDIO_ALERT);
		add(audio, AUDIO_ENABLE, R | W, new byte[] {0});
		add(audio, AUDIO_DETECTED, R | N, new byte[] {0});
		add(audio, AUDIO_LEVEL, R | W, new byte[] {1});

		BluetoothGattService cam = service(CAMERA);
		add(cam, CAM_STATE, R | W | N, new byte[] {CAM_RUNNING});
		add(cam, CAM_MODE, R | W, new byte[] {1});
		add(cam, CAM_COMMAND, W | N, new byte[] {0});
		add(cam, CAM_DATA, N, null);
		add(cam, AUDIO_TIMERANGE, R | W, new byte[8]);
		add(cam, AUDIO_RANGE_ENABLE, R | W, new byte[] {0});
		add(cam, PAS_TIMERANGE, R | W, new byte[8]);
		add(cam, PAS_RANGE_ENABLE, R | W, new byte[] {0});
		add(cam, VIDEO_TIMERANGE, R | W, new byte[8]);
		add(cam, VIDEO_RANGE_ENABLE, R | W, new byte[] {0});
		add(cam, VIDEO_RECORD_DURATION, R | W, uint32(10));
		add(cam, RECORD, R | W | N, new byte[] {0});
		add(cam, VIDEO_PARAMS, R | W, new byte[] {0, 0, 0, 0, 0, 15, 8, 1, 0, 0, 0, 0, 10, 8});
		add(cam, RTC, W, null);
	}

	public void setLink(Link link) {
		mLink = link;
	}

	public List<BluetoothGattService> getServices() {
		return mServices;
	}

	/** Advertising data: flags, then the maker's data with its vendor id and the peripheral type. */
	public byte[] getAdvertisement() {
		return new byte[] {2, 0x01, 0x06, 5, (byte) 0xff, (byte) VENDOR_ID, 0x00, TYPE, 0x00, 0};
	}

	/**
	 * Handles a write the phone made: the value already stands in the characteristic.
	 * @return the GATT status of the write.
	 */
	public int onWrite(BluetoothGattCharacteristic ch) {
		UUID uuid = ch.getUuid();
		byte[] value = ch.getValue();
		if ((value == null) || (value.length == 0)) {
			return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
		}
		if (uuid.equals(HW_RESET)) {
			if (value[0] != (byte) 0xff) {
				return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
			}
			mResets++;
		} else if (uuid.equals(CAM_STATE)) {
			if ((value[0] != CAM_OFF) && (value[0] != CAM_RUNNING)) {
				return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
			}
		} else if (uuid.equals(CAM_COMMAND)) {
			return onCommandPacket(value);
		}
		return BluetoothGatt.GATT_SUCCESS;
	}

	/**
	 * What follows an acknowledged write: the camera reports its new state, a reset reboots the
	 * device, which drops the link and comes back with its defaults.
	 */
	public void afterWrite(BluetoothGattCharacteristic ch) {
		if (ch.getUuid().equals(CAM_STATE)) {
			send(ch);
		} else if (ch.getUuid().equals(HW_RESET)) {
			set(PRESENCE_DETECT, 0);
			set(AUDIO_DETECTED, 0);
			set(AUDIO_ENABLE, 0);
			set(CAM_STATE, CAM_RUNNING);
			if (mLink != null) {
				mLink.disconnect();
			}
		}
	}

	/** Command packets: a start packet (1, length, count, data...) then data packets (2, index, data...). */
	private int onCommandPacket(byte[] packet) {
		int status = 0;
		if ((packet[0] == 1) && (packet.length >= 3)) {
			mCommand = new ByteArrayOutputStream();
			mCommandLength = packet[1] & 0xff;
			mCommand.write(packet, 3, packet.length - 3);
		} else if ((packet[0] == 2) && (packet.length >= 2) && (mCommand != null)) {
			mCommand.write(packet, 2, packet.length - 2);
		} else {
			status = 1;
		}
		if ((status != 0) || (mCommand.size() >= mCommandLength)) {
			if ((mCommand != null) && (mCommand.size() > mCommandLength)) {
				status = 1;
			}
			mCommand = null;
			BluetoothGattCharacteristic ch = characteristic(CAM_COMMAND);
			ch.setValue(new byte[] {(byte) status});
			send(ch);
		}
		return BluetoothGatt.GATT_SUCCESS;
	}

	/** Someone moves in front of the PIR sensor (true) or leaves (false). */
	public void setPresence(boolean present) {
		send(set(PRESENCE_DETECT, present ? 1 : 0));
	}

	/** A noise above the alert level starts (true) or ends (false); heard only once enabled. */
	public void setNoise(boolean noise) {
		if (value(AUDIO_ENABLE)[0] != 0) {
			send(set(AUDIO_DETECTED, noise ? 1 : 0));
		}
	}

	public int getResetCount() {
		return mResets;
	}

	/**
	 * Packs one captured picture frame (the camera's 8-byte frame header then its coded data) into
	 * the packets of the camera data stream.
	 * @param dataType scale in the high nibble, compression level in bits 2-3, chroma in bits 0-1
	 */
	public List<byte[]> pictureStream(byte[] frame, int pictureId, int dataType) {
		return stream(STREAM_PICTURE, dataType, pictureId, frame);
	}

	/** Packs recorded sound (16-bit little-endian PCM at 8 kHz) into the packets of the camera data stream. */
	public List<byte[]> soundStream(byte[] samples) {
		return stream(STREAM_SOUND, 0, 0, samples);
	}

	/**
	 * A header packet (sequence number, stream type, data type, length low half, picture id,
	 * length high half) then packets of one sequence number and 19 data bytes.
	 * @return the packets, in the order they go out
	 */
	private List<byte[]> stream(int streamType, int dataType, int id, byte[] data) {
		List<byte[]> packets = new ArrayList<byte[]>();
		byte[] header = new byte[HEADER_LEN];
		header[1] = (byte) streamType;
		header[2] = (byte) dataType;
		header[3] = (byte) data.length;
		header[4] = (byte) (data.length >> 8);
		header[5] = (byte) id;
		header[6] = (byte) (id >> 8);
		header[7] = (byte) (data.length >> 16);
		header[8] = (byte) (data.length >> 24);
		packets.add(header);
		for (int pos = 0; pos < data.length; pos += PAYLOAD_LEN) {
			int len = Math.min(PAYLOAD_LEN, data.length - pos);
			byte[] packet = new byte[len + 1];
			System.arraycopy(data, pos, packet, 1, len);
			packets.add(packet);
		}
		for (byte[] packet : packets) {
			packet[0] = (byte) mSeqNum;
			mSeqNum = (mSeqNum + 1) & 0xff;
		}
		return packets;
	}

	/** Quality of the quantization tables for each compression level the camera offers. */
	private static final int[] QUALITY = {75, 50, 90};
	/** Code lengths of the JPEG specification's luminance and chrominance DC Huffman tables. */
	private static final int[] DC_LUMA_BITS = {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0};
	private static final int[] DC_CHROMA_BITS = {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};

	/** The data type byte of a 4:2:0 picture: scale in the high nibble, compression level in bits 2-3. */
	public static int pictureDataType(int scale, int compression) {
		return (scale << 4) | (compression << 2);
	}

	/**
	 * Captures a picture of a plain scene of one colour, as the camera's encoder gives it: an 8-byte
	 * frame header (reference or difference frame, coding mode 0, timestamp, size, MCU count), the
	 * baseline JPEG scan (4:2:0, standard Huffman tables), then zero padding to 32-bit words.
	 * @param scale 640x480 divided by this
	 */
	public static byte[] capture(int rgb, int scale, int compression, boolean difference, int timestamp) {
		int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
		double y = 0.299 * r + 0.587 * g + 0.114 * b;
		double cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b;
		double cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
		int quality = QUALITY[compression];
		int qy = (int) Math.round(8 * (y - 128) / dcStep(16, quality));
		int qcb = (int) Math.round(8 * (cb - 128) / dcStep(17, quality));
		int qcr = (int) Math.round(8 * (cr - 128) / dcStep(17, quality));
		int mcus = ((640 / scale + 15) / 16) * ((480 / scale + 15) / 16);

		BitWriter scan = new BitWriter();
		for (int m = 0; m < mcus; m++) {
			// DC values are sent as differences from the previous block of the same component.
			for (int blk = 0; blk < 4; blk++) {
				scan.dc(DC_LUMA_BITS, (m == 0 && blk == 0) ? qy : 0);
				scan.bits(0xa, 4); // end of block, luminance
			}
			scan.dc(DC_CHROMA_BITS, m == 0 ? qcb : 0);
			scan.bits(0x0, 2); // end of block, chrominance
			scan.dc(DC_CHROMA_BITS, m == 0 ? qcr : 0);
			scan.bits(0x0, 2);
		}
		byte[] coded = scan.toByteArray();
		int size = coded.length;
		byte[] frame = new byte[8 + ((size + 3) & ~3)];
		frame[0] = (byte) ((difference ? 0x40 : 0x80) | ((timestamp >> 14) & 0x03));
		frame[1] = (byte) (timestamp >> 6);
		frame[2] = (byte) (((timestamp & 0x3f) << 2) | ((size >> 16) & 0x03));
		frame[3] = (byte) (size >> 8);
		frame[4] = (byte) size;
		frame[5] = (byte) (mcus >> 8);
		frame[6] = (byte) mcus;
		frame[7] = (byte) ((size >> 18) & 0x0f);
		System.arraycopy(coded, 0, frame, 8, size);
		return frame;
	}

	/** The first entry of a base quantization table, scaled to the quality as the IJG library does. */
	private static int dcStep(int base, int quality) {
		int scale = quality < 50 ? 5000 / quality : 200 - quality * 2;
		return Math.max(1, Math.min(255, (base * scale + 50) / 100));
	}

	/** Entropy-coded data: bits written high first, 0xFF stuffed with 0x00, the last byte padded with ones. */
	private static class BitWriter {
		private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
		private int mAcc = 0, mCount = 0;

		void bits(int value, int length) {
			for (int i = length - 1; i >= 0; i--) {
				mAcc = (mAcc << 1) | ((value >> i) & 1);
				if (++mCount == 8) {
					mOut.write(mAcc);
					if (mAcc == 0xff) {
						mOut.write(0);
					}
					mAcc = 0;
					mCount = 0;
				}
			}
		}

		/** A DC difference: the Huffman code of its size category, then its bits (ones' complement if negative). */
		void dc(int[] tableBits, int diff) {
			int category = 32 - Integer.numberOfLeadingZeros(Math.abs(diff));
			int code = 0, symbol = 0;
			for (int len = 1; len <= 16; len++) {
				for (int i = 0; i < tableBits[len - 1]; i++, symbol++, code++) {
					if (symbol == category) {
						bits(code, len);
						bits(diff < 0 ? diff + (1 << category) - 1 : diff, category);
						return;
					}
				}
				code <<= 1;
			}
		}

		byte[] toByteArray() {
			if (mCount > 0) {
				bits(0x7f, 8 - mCount);
			}
			return mOut.toByteArray();
		}
	}

	/** Sound of a pure tone, as the microphone would record it: 16-bit little-endian PCM. */
	public static byte[] tone(int frequency, int sampleRate, int samples) {
		byte[] pcm = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			int v = (int) Math.round(8000 * Math.sin(2 * Math.PI * frequency * i / sampleRate));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		return pcm;
	}

	public BluetoothGattCharacteristic characteristic(UUID uuid) {
		for (BluetoothGattService s : mServices) {
			BluetoothGattCharacteristic ch = s.getCharacteristic(uuid);
			if (ch != null) {
				return ch;
			}
		}
		return null;
	}

	private byte[] value(UUID uuid) {
		return characteristic(uuid).getValue();
	}

	private BluetoothGattCharacteristic set(UUID uuid, int value) {
		BluetoothGattCharacteristic ch = characteristic(uuid);
		ch.setValue(new byte[] {(byte) value});
		return ch;
	}

	private void send(BluetoothGattCharacteristic ch) {
		if (mLink != null) {
			mLink.notify(ch);
		}
	}

	private BluetoothGattService service(UUID uuid) {
		BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		mServices.add(s);
		return s;
	}

	private static void add(BluetoothGattService s, UUID uuid, int properties, byte[] value) {
		int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, properties, permissions);
		if ((properties & N) != 0) {
			ch.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, permissions));
		}
		if (value != null) {
			ch.setValue(value);
		}
		s.addCharacteristic(ch);
	}

	private static byte[] uint32(int v) {
		return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
	}

	private static UUID uuid(int shortUuid) {
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
	}
}
