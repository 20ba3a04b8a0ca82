package com.raltatro.athome.lib.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Stream helpers of the shared library: silent closing, copying and reading a stream to its end.
 */
public final class IOUtils {

  /**
   * Closes any kind of Closeable silently, non-rethrowing.
   * @param closeable the closeable, may be null
   */
  public static void closeSilently(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException e) {
        // silently
      }
    }
  }

  /**
   * Disconnects an HTTP connection, may be null.
   */
  public static void closeSilently(HttpURLConnection connection) {
    if (connection != null) {
      connection.disconnect();
    }
  }

  /**
   * Copies until end of stream. Neither stream is flushed or closed here.
   */
  public static void streamCopy(InputStream source, OutputStream target) throws IOException {
    byte[] buffer = new byte[8192];
    int n;
    while ((n = source.read(buffer)) != -1) {
      target.write(buffer, 0, n);
    }
  }

  /**
   * Reads the stream to its end and closes it.
   */
  public static byte[] streamToBytes(InputStream source) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      streamCopy(source, out);
      return out.toByteArray();
    } finally {
      closeSilently(source);
    }
  }

  private IOUtils() {
    // hide
  }
}
