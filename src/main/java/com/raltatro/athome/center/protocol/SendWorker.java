/*
 * Drains outgoing protocol messages onto the gateway output stream on an executor thread. Each
 * turn takes a queued message or a keepalive ping from the KeepAliveManager, passes it through the
 * MessageFilter and writes it length-delimited with a flush. Any failure cancels the future given
 * as killOnError, so that task stops as well. Nothing is sent until start runs the task, and
 * cancel ends it.
 */
package com.raltatro.athome.center.protocol;

import com.raltatro.athome.center.utils.Logger;
import com.raltatro.athome.lib.keepalive.KeepAliveManager;
import com.raltatro.athome.lib.protocol.AppProtocol;
import com.raltatro.athome.lib.protocol.MessageFilter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class SendWorker {

    protected static final Logger LOG = Logger.getInstance("Proto-Send");

    protected final OutputStream mOutput;
    protected final BlockingQueue<AppProtocol.PbMessage> mQueue;
    protected final KeepAliveManager mKeepAlive;
    /**
     * Wraps mCallable; its cancelled flag is the loop condition, start runs it and cancel
     * interrupts it.
     */
    protected final FutureTask<Void> mTask;
    protected final Future<?> mKillOnError;

    protected final MessageFilter mFilter;

    public SendWorker(OutputStream out, Future<?> killOnError, BlockingQueue<AppProtocol.PbMessage> queue, KeepAliveManager keepalive, MessageFilter filter) {
        mOutput = out;
        mQueue = queue;
        mKeepAlive = keepalive;
        // mCallable is a field initializer, so it is already set when the constructor body runs.
        mTask = new FutureTask<Void>(mCallable);
        mKillOnError = killOnError;
        mFilter = filter;
    }

    private final Callable<Void> mCallable = new Callable<Void>() {
        @Override
        public Void call() throws Exception {
            LOG.d("Sending Task started.");
            Exception quitReason = null;
            try {
                // Cancellation is checked only between messages; a cancel during a blocking call
                // ends the loop only if that call throws on the interrupt.
                while (!mTask.isCancelled()) {
                    AppProtocol.PbMessage message;
                    message = mKeepAlive.getMessageOrPing(mQueue);

                    // A null from the filter drops the message without sending.
                    message = mFilter.filter(message);
                    if (message != null) sendMessage(mOutput, message);
                }
            } catch (Exception e) {
                quitReason = e;
                // Cancels the paired future on any error, then rethrows so the FutureTask records
                // the exception.
                mKillOnError.cancel(true);
                throw e;
            } finally {
                if (quitReason != null)
                    LOG.d("Sending Task has quit because of: " + quitReason);
                else
                    LOG.d("Sending Task has quit because it was cancelled");
            }
            return null;
        }
    };

    /**
     * Keepalive messages are not logged; the size prefix lets the reader split the stream, and the
     * flush sends each message at once.
     */
    static void sendMessage(OutputStream out, AppProtocol.PbMessage message) throws IOException {
        if (!KeepAliveManager.isKeepAliveMessage(message)) LOG.d(message.toString());
        message.writeDelimitedTo(out);
        out.flush();
    }

    public void start(Executor executor) {
        executor.execute(mTask);
    }

    public void cancel() {
        mTask.cancel(true);
    }
}
