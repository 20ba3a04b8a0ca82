/*
 * Makes camera packets with SmartCamDevice and feeds them in order to a DataStreamParser, as
 * values of a notified GATT characteristic. From the parsed data it rebuilds a WAV file, JPEG
 * pictures from a reference frame and a difference frame, and an MP4 video. It checks the WAV
 * header field by field, the picture colours at the centre pixel, and the video's frame count,
 * duration and first frame. The error cases are checked too: a damaged difference frame and an
 * empty frame list are refused. Native graphics mode makes Robolectric decode real pixels, so
 * getPixel returns decoded colours.
 */
package com.raltatro.athome.gattlib.helpers.camera;

import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.raltatro.athome.smartcam.SmartCamDevice;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraDataRebuildTest {

	/**
	 * The parser is initialised before any write. One characteristic is reused, its value replaced
	 * by each packet before it is written, so packet order is kept.
	 */
	private static DataStreamParser parse(List<byte[]> packets) throws Exception {
		DataStreamParser parser = new DataStreamParser();
		parser.init();
		BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UUID.randomUUID(),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		for (byte[] packet : packets) {
			data.setValue(packet);
			parser.write(data);
		}
		return parser;
	}

	@Test
	public void wavIsRebuiltFromRecordedSound() throws Exception {
		byte[] pcm = SmartCamDevice.tone(440, 8000, 800);
		DataStreamParser parser = parse(new SmartCamDevice().soundStream(pcm));
		// The whole sound stream must come out as a single audio entry.
		assertEquals(1, parser.getCnxAudioFifo().size());

		WavBuilder builder = new WavBuilder();
		builder.addCnxAudioData(parser.getCnxAudioFifo().get(0));
		byte[] wav = builder.buildWav();

		ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		// The RIFF size counts everything after its own 8 bytes: 44 header bytes minus 8 is 36,
		// plus the PCM data.
		assertEquals(36 + pcm.length, b.getInt(4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
		assertEquals(1, b.getShort(20)); // PCM
		assertEquals(1, b.getShort(22)); // mono
		assertEquals(8000, b.getInt(24));
		// Byte rate = 8000 samples/s × 1 channel × 2 bytes = 16000.
		assertEquals(16000, b.getInt(28));
		assertEquals(16, b.getShort(34));
		assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
		assertEquals(pcm.length, b.getInt(40));
		// The 44-byte header is followed by the PCM bytes unchanged.
		assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
	}

	@Test
	public void pictureIsRebuiltFromReferenceAndDifferenceFrames() throws Exception {
		SmartCamDevice cam = new SmartCamDevice();
		// The same data type is used for both frames of the stream.
		int type = SmartCamDevice.pictureDataType(4, 0);
		List<byte[]> packets = new ArrayList<byte[]>(cam.pictureStream(
				SmartCamDevice.capture(Color.rgb(200, 60, 40), 4, 0, false, 100), 1, type));
		// The second capture, made with true, is the one rebuilt below as a difference frame.
		packets.addAll(cam.pictureStream(SmartCamDevice.capture(Color.rgb(138, 118, 133), 4, 0, true, 200), 2, type));
		List<CnxImageData> images = parse(packets).getCnxImageFifo();
		assertEquals(2, images.size());

		JpegBuilder jpeg = new JpegBuilder();
		JpegDiffReBuilder diff = new JpegDiffReBuilder();
		CnxImageData reference = images.get(0), difference = images.get(1);
		// The reference is built and handed to the diff builder before the difference frame is
		// rebuilt from it; the order matters, since the difference is applied to the reference.
		jpeg.buildJpg(reference);
		diff.setReferenceFrame(reference);
		jpeg.buildJpg(difference);
		diff.buildJpgFromDiff(difference);

		assertColor(Color.rgb(200, 60, 40), reference.finalBitmap);
		// each channel moves by twice its offset from 128: +20, -20, +10
		assertColor(Color.rgb(220, 40, 50), difference.finalBitmap);

		// a difference frame whose data is damaged is refused, as the builder's contract says
		CnxImageData damaged = images.get(1);
		// The frame's bitmap is cleared and its data replaced by four bytes that are not a
		// picture.
		damaged.finalBitmap = null;
		damaged.finalFile = new byte[] {1, 2, 3, 4};
		try {
			diff.buildJpgFromDiff(damaged);
			fail("a damaged difference frame is rebuilt");
		} catch (IllegalArgumentException expected) {
		}
	}

	/**
	 * JUnit makes this folder before each test and deletes it afterwards, video files included.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void videoIsBuiltFromCameraFrames() throws Exception {
		SmartCamDevice cam = new SmartCamDevice();
		int type = SmartCamDevice.pictureDataType(4, 0);
		int[] colors = {Color.rgb(200, 60, 40), Color.rgb(40, 160, 80), Color.rgb(30, 60, 200)};
		List<byte[]> packets = new ArrayList<byte[]>();
		for (int i = 0; i < colors.length; i++) {
			// Each frame gets the index i + 1 and a time of 100 × (i + 1).
			packets.addAll(cam.pictureStream(SmartCamDevice.capture(colors[i], 4, 0, false, 100 * (i + 1)), i + 1, type));
		}
		Vector<CnxImageData> frames = new Vector<CnxImageData>(parse(packets).getCnxImageFifo());
		JpegBuilder jpeg = new JpegBuilder();
		for (CnxImageData frame : frames) {
			jpeg.buildJpg(frame);
		}
		File video = new File(folder.getRoot(), "video.mp4");
		// The constructor writes the MP4 file itself; the last argument is the frame rate of 1
		// frame a second.
		new CnxVideoData(video.getPath(), frames, (byte) 1);

		SeekableByteChannel in = NIOUtils.readableChannel(video);
		try {
			DemuxerTrack track = MP4Demuxer.createMP4Demuxer(in).getVideoTracks().get(0);
			// at 1 frame a second, each frame is repeated 10 times to reach CnxVideoData's MIN_FRAMERATE
			assertEquals(colors.length * 10, track.getMeta().getTotalFrames());
			// Three frames at one a second last 3 s, within 0.01 s.
			assertEquals(colors.length, track.getMeta().getTotalDuration(), 0.01);
			Packet first = track.nextFrame();
			byte[] data = NIOUtils.toArray(first.getData());
			// The first video packet holds JPEG data, decoded here to check it shows the first
			// colour.
			assertColor(colors[0], BitmapFactory.decodeByteArray(data, 0, data.length));
		} finally {
			// The channel is closed even when an assert above fails.
			in.close();
		}

		File none = new File(folder.getRoot(), "none.mp4");
		try {
			// An empty frame list must be refused and leave no file behind.
			new CnxVideoData(none.getPath(), new Vector<CnxImageData>(), (byte) 1);
			fail("an empty frame list makes a video");
		} catch (IllegalArgumentException expected) {
			assertFalse(none.exists());
		}
	}

	/**
	 * Checks the 160x120 size and compares the centre pixel to the expected colour, allowing 6 per
	 * channel for JPEG loss; the message shows both colours in hex.
	 */
	private static void assertColor(int expected, Bitmap bitmap) {
		assertEquals(160, bitmap.getWidth());
		assertEquals(120, bitmap.getHeight());
		int pixel = bitmap.getPixel(80, 60);
		String text = Integer.toHexString(pixel) + " for " + Integer.toHexString(expected);
		assertTrue(text, Math.abs(Color.red(pixel) - Color.red(expected)) <= 6);
		assertTrue(text, Math.abs(Color.green(pixel) - Color.green(expected)) <= 6);
		assertTrue(text, Math.abs(Color.blue(pixel) - Color.blue(expected)) <= 6);
	}
}
