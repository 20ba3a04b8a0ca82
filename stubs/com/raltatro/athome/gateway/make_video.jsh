// Makes hall-camera-video.mp4 beside this script: the short video of the home's camera that the
// gateway stand-in sends when the app asks for it. 10 frames of 64x48 at 10 frames a second, each a
// yellow square on a blue background (H.264 in MP4), encoded with jcodec.
// Run from this folder: jshell --class-path <jcodec-0.2.5.jar> make_video.jsh
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import java.io.File;

int W = 64, H = 48;
// jcodec's planes hold each sample minus 128
Picture frame = Picture.create(W, H, ColorSpace.RGB);
byte[] rgb = frame.getPlaneData(0);
for (int y = 0; y < H; y++) {
    for (int x = 0; x < W; x++) {
        boolean square = x >= 20 && x < 44 && y >= 12 && y < 36;
        int[] c = square ? new int[] {0xF2, 0xC2, 0x30} : new int[] {0x2A, 0x5D, 0xB0};
        for (int i = 0; i < 3; i++) rgb[(y * W + x) * 3 + i] = (byte) (c[i] - 128);
    }
}
SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(new File("hall-camera-video.mp4"), 10);
for (int i = 0; i < 10; i++) encoder.encodeNativeFrame(frame);
encoder.finish();
/exit
