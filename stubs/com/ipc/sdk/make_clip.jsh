// Makes Clip.java beside this script: the small clip that the camera SDK stand-in (FSApi) streams.
// Video: 8 frames of 64x48 pixels, a yellow bar moving across a blue background, each frame one
// H.264 key frame (SPS, PPS, IDR slice with Annex B start codes), encoded with jcodec.
// Audio: 100 ms of a 440 Hz tone, 8000 Hz mono 16-bit little-endian PCM.
// Run from this folder: jshell --class-path <jcodec-0.2.5.jar> make_clip.jsh
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

int W = 64, H = 48, FRAMES = 8;

// BT.601 YUV, limited range as H.264 reads it without VUI (jcodec's planes hold each sample minus 128)
byte[] yuv(int r, int g, int b) {
    int y = 16 + ((66 * r + 129 * g + 25 * b + 128) >> 8);
    int u = 128 + ((-38 * r - 74 * g + 112 * b + 128) >> 8);
    int v = 128 + ((112 * r - 94 * g - 18 * b + 128) >> 8);
    return new byte[] {(byte) (y - 128), (byte) (u - 128), (byte) (v - 128)};
}

String javaString(byte[] data) {
    String text = Base64.getEncoder().encodeToString(data);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < text.length(); i += 96) {
        if (i > 0) sb.append("\n                    + ");
        sb.append('"').append(text, i, Math.min(text.length(), i + 96)).append('"');
    }
    return sb.toString();
}

H264Encoder enc = H264Encoder.createH264Encoder();
enc.setKeyInterval(1);
byte[] bar = yuv(240, 220, 40), back = yuv(30, 60, 160);
StringBuilder video = new StringBuilder();
for (int f = 0; f < FRAMES; f++) {
    Picture p = Picture.create(W, H, ColorSpace.YUV420J);
    for (int y = 0; y < H; y++) {
        for (int x = 0; x < W; x++) {
            byte[] c = (x >= f * W / FRAMES && x < (f + 1) * W / FRAMES) ? bar : back;
            p.getPlaneData(0)[y * W + x] = c[0];
            p.getPlaneData(1)[(y / 2) * (W / 2) + x / 2] = c[1];
            p.getPlaneData(2)[(y / 2) * (W / 2) + x / 2] = c[2];
        }
    }
    ByteBuffer d = enc.encodeFrame(p, ByteBuffer.allocate(enc.estimateBufferSize(p))).getData();
    byte[] frame = new byte[d.remaining()];
    d.get(frame);
    video.append(f > 0 ? ",\n" : "").append("            decode(").append(javaString(frame)).append(")");
}
ByteBuffer audio = ByteBuffer.allocate(1600).order(java.nio.ByteOrder.LITTLE_ENDIAN);
for (int i = 0; i < 800; i++) audio.putShort((short) (6000 * Math.sin(2 * Math.PI * 440 * i / 8000)));

String src = "// Made by make_clip.jsh (beside this file) for the camera SDK stand-in (FSApi): a clip made here.\n" +
        "package com.ipc.sdk;\n\nimport android.util.Base64;\n\n" +
        "/**\n * The clip FSApi streams: " + FRAMES + " H.264 key frames of " + W + "x" + H + " (SPS, PPS and an IDR slice each,\n" +
        " * Annex B start codes) and 100 ms of 8000 Hz mono 16-bit PCM audio.\n */\n" +
        "final class Clip {\n\n" +
        "    static final byte[][] VIDEO_FRAMES = {\n" + video + "\n    };\n\n" +
        "    static final byte[] AUDIO = decode(" + javaString(audio.array()) + ");\n\n" +
        "    private static byte[] decode(String base64) {\n        return Base64.decode(base64, Base64.DEFAULT);\n    }\n\n" +
        "    private Clip() {\n    }\n}\n";
Files.write(Paths.get("Clip.java"), src.getBytes());
/exit
