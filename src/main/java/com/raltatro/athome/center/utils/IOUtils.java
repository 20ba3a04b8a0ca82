package com.raltatro.athome.center.utils;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Deque;

public final class IOUtils {

    /**
     * Closes any kind of Closeable silently, non-rethrowing.
     * @param closeable the closeable, may be null
     */
    public static void closeSilently(Closeable closeable) {
        // A null argument is accepted and ignored, so a field that may never have been assigned
        // can be passed straight in.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // silently
            }
        }
    }

    /**
     * Closes a Socket silently, non-rethrowing.
     * @param socket the socket, may be null
     */
    public static void closeSilently(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // silently
            }
        }
    }

    /**
     * Closes a ServerSocket silently, non-rethowing.
     * @param serverSocket the socket, may be null
     */
    public static void closeSilently(ServerSocket serverSocket) {
        // The isClosed check skips a second close on a server socket that is already closed.
        if (serverSocket != null && !serverSocket.isClosed()) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // silently
            }
        }
    }

    /**
     * Closes UDP socket if it's not null, and it is not already closed.
     * @param datagramSocket UDP socket
     */
    public static void closeSilently(DatagramSocket datagramSocket) {
        // DatagramSocket.close declares no IOException, so, unlike the other overloads, no catch
        // is needed here.
        if (datagramSocket != null && !datagramSocket.isClosed()) {
            datagramSocket.close();
        }
    }


    /**
     * A helper to easily close multiple resources that have to be deterministically closed once
     * used even in the presence of exceptions. This utility helps with not having to write
     * lots of nested try-finally blocks once multiple objects need deterministic lifetime handling.
     *
     * Example usage:
     * <pre>
     * {@code
     *   IOUtils.Closer ioc = new IOUtils.Closer();
     *   ioc.add(fileinputstream);
     *   ioc.add(socket);
     *   ioc.add(dataoutputstream);
     *   try {
     *      // do some work on the data gathered
     *      ioc.closeRegular(); // close regular and rethrown the IOException
     *   } finally {
     *      ioc.closeFinally(); // close silently, do not rethrow the IOException
     *   }
     * }
     * </pre>
     *
     * The main drawback is that this class also keeps the information on how the resource
     * should be closed, and thus adds overhead to keep the objects around vs the try-finally
     * nesting.
     */
    public static class Closer {

        /**
         * Used as a stack, so push and pop close in LIFO order: a wrapper stream added after the
         * stream it wraps is closed first. The capacity of 4 is only a starting size, and the
         * deque grows as needed.
         */
        private final Deque<Closeable> mClosables = new ArrayDeque<Closeable>(4);

        /**
         * Adds a new closeable to the list of managed closeables. Pass null for convenience
         * if you want to avoid an extra if clause to test for nulls of objects.
         * @param closable the closeable, may be null
         * @param <C> a type that extends Closeable
         * @return the passed closeable to enable compact use
         */
        public <C extends Closeable> C add(C closable) {
            if (closable != null) {
                // Nulls are never pushed, so the close loops never see a null element.
                mClosables.push(closable);
            }
            return closable;
        }

        /**
         * Add a Socket. The socket is wrapped into a Closeable that closes it.
         * @param socket the socket, may be null
         * @return the passed socket for convenience
         */
        public Socket add(Socket socket) {
            if (socket != null) {
                // Sockets are wrapped so they can sit in the same Closeable deque as the streams.
                mClosables.push(new SocketWrapper(socket));
            }
            return socket;
        }

        /**
         * Closes registered Closeables one by one, rethrowing possible IOExceptions.
         * If the closing causes an exception, then closing is not tried again and the
         * remaining Closeables are not attempted to be closed. Thus, after the call
         * we have a deterministic state.
         * @throws IOException if closing one of the Closeables fails
         */
        public void closeRegular() throws IOException {
            while (!mClosables.isEmpty()) {
                // Popping before close means a closeable that fails is dropped and never retried.
                // The ones below it stay queued, so a later closeFinally still closes them.
                Closeable closeable = mClosables.pop();
                closeable.close();
            }
        }

        /**
         * Closes registered Closeables one by one, rethrowing possible IOExceptions.
         * File Output Streams are flushed and synced to the device before being closed.
         */
        public void closeAndSyncRegular() throws IOException {
            while (!mClosables.isEmpty()) {
                Closeable closeable = mClosables.pop();
                // Only objects registered directly as a FileOutputStream are synced. A buffered or
                // data stream that wraps one is only closed.
                if (closeable instanceof FileOutputStream) {
                    FileOutputStream fos = (FileOutputStream)closeable;
                    // Flush and sync must run before close, because the file descriptor can no
                    // longer be used afterwards. The sync forces the written bytes out to the
                    // storage device.
                    fos.flush();
                    fos.getFD().sync();
                }
                closeable.close();
            }
        }

        /**
         * Closes registered Closeables one by one, but wholly ignoring any IOExceptions.
         * This always tries to close all registered Closeables. The closing happens in
         * LIFO order.
         */
        public void closeFinally() {
            while (!mClosables.isEmpty()) {
                Closeable closeable = mClosables.pop();
                // Each close has its own try, so one failure does not stop the remaining closes.
                try {
                    closeable.close();
                } catch (IOException e) {
                    // do not care - we do not want any exceptions
                }
            }
        }

        private static class SocketWrapper implements Closeable {

            private final Socket mSocket;

            public SocketWrapper(Socket socket) {
                mSocket = socket;
            }

            @Override
            public void close() throws IOException {
                mSocket.close();
            }
        }
    }

    private IOUtils() {
    }

    /**
     * Copies until end of stream in 8192-byte chunks. Neither stream is flushed or closed here;
     * the caller owns both.
     */
    public static void streamCopy(InputStream source, OutputStream target) throws IOException {
        byte[] buffer = new byte[8192];
        int nt;
        while ((nt = source.read(buffer)) != -1) {
            target.write(buffer, 0, nt);
        }
    }
}
