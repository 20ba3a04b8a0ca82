// Makes the camera's files beside this script, which the gateway stand-in sends when the app asks
// for them (home.textproto names them):
// hall-camera-picture.jpg: 320x240, a yellow disc on a blue background (JPEG, Java's ImageIO);
// hall-camera-video.mp4: 10 frames of 64x48 at 10 frames a second, each a yellow square on a blue
// background (H.264 in MP4), encoded with jcodec.
// Run from this folder: jshell -R-Djava.awt.headless=true --class-path <jcodec-0.2.5.jar> make_camera_files.jsh
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
Graphics2D g = img.createGraphics();
g.setColor(new Color(0x2A5DB0));
g.fillRect(0, 0, 320, 240);
g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
g.setColor(new Color(0xF2C230));
g.fillOval(90, 50, 140, 140);
g.dispose();
ImageIO.write(img, "jpg", new File("hall-camera-picture.jpg"));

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
