/*
 * Writes incoming file data chunks to disk for requests tracked by FileRequestManager. handle()
 * queues each chunk and makes sure one WriteWorker is running on a single-thread executor; the
 * worker takes chunks in arrival order and appends them to a per-request cache file. Once the
 * cache file reaches the announced size, it is moved to the request's result file and the request
 * is marked done. A write error deletes the partial file and signals the request context so it can
 * retry.
 */
package com.raltatro.athome.center.model.impl;

import android.content.Context;

import com.raltatro.athome.center.model.impl.FileRequestManager.FileRequestContext;
import com.raltatro.athome.center.protocol.Home;
import com.raltatro.athome.center.protocol.HomeConnection;
import com.raltatro.athome.center.utils.Logger;
import com.raltatro.athome.lib.protocol.AppProtocol.PbFileQuery;
import com.raltatro.athome.lib.utils.NamedThreadFactory;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteSink;
import com.google.common.io.ByteStreams;
import com.google.common.io.FileWriteMode;
import com.google.common.io.Files;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FileTransferHandler {
    private static final Logger LOG = Logger.getInstance("FileTransfer");

    private final FileRequestManager mRequester;
    private final ExecutorService mExecutor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory("FileReqWriter"));

    /**
     * Shared between handle() and the worker, and it outlives any single worker, so chunks queued
     * while a worker restarts are not lost.
     */
    private final BlockingQueue<PbFileQuery> mWriteQueue = new LinkedBlockingQueue<PbFileQuery>();
    private Future<?> mTask;

    public FileTransferHandler(FileRequestManager requester) {
        mRequester = requester;
    }

    public void handle(HomeConnection connection, PbFileQuery data) {
        ensureWorker(connection.getHome());
        mWriteQueue.offer(data);
    }

    private void ensureWorker(Home home) {
        // Submits a new worker when none exists yet or the previous one has ended, for example
        // after a Throwable stopped it. Because the executor has one thread, two workers never run
        // at the same time.
        if (mTask == null || mTask.isDone()) {
            mTask = mExecutor.submit(new WriteWorker(home, mWriteQueue, mRequester));
        }
    }

    private static class WriteWorker implements Runnable {
        private static final HashFunction HASH = Hashing.murmur3_128();
        private static final BaseEncoding ENCODE = BaseEncoding.base32().omitPadding();

        private final Context mContext;
        private final BlockingQueue<PbFileQuery> mQueue;
        private final FileRequestManager mRequester;
        private File mCacheDir;

        public WriteWorker(Home home, BlockingQueue<PbFileQuery> queue, FileRequestManager requester) {
            mContext = home.getAppContext();
            mQueue = queue;
            mRequester = requester;
        }

        @Override
        public void run() {
            try {
                // take() blocks until a chunk arrives. Re-setting the interrupt flag after an
                // InterruptedException makes this check end the loop.
                while (!Thread.interrupted()) {
                    try {
                        PbFileQuery data = mQueue.take();
                        writeData(data);
                    } catch (InterruptedException ex) {
                        // we got interrupted
                        Thread.currentThread().interrupt();
                    }
                }
            } catch (Throwable t) {
                // Any failure, including the Preconditions checks in getCacheDir, ends the worker.
                // ensureWorker starts a fresh one on the next chunk.
                LOG.e(t);
            }
        }

        /**
         * Resolved on first use and cached. It throws if external cache storage is unavailable or
         * the "transfer" directory cannot be created.
         */
        private File getCacheDir(Context context) {
            if (mCacheDir == null) {
                File externalCacheDir = Preconditions.checkNotNull(context.getExternalCacheDir());
                File dir = new File(externalCacheDir, "transfer");
                Preconditions.checkArgument(dir.mkdirs() || dir.isDirectory());
                mCacheDir = dir; // ok assigned only once
            }
            return mCacheDir;
        }

        private File getCacheFile(Context context, PbFileQuery data) {
            File dir = getCacheDir(context);
            // A 128-bit murmur3 hash gives 16 bytes, which unpadded base32 turns into a
            // 26-character name. The same remote name therefore always maps to the same cache
            // file.
            HashCode code = HASH.hashUnencodedChars(data.getName());
            String name = ENCODE.encode(code.asBytes());
            return new File(dir, name);
        }

        private void writeData(PbFileQuery data) {
            final String remoteName = data.getName();
            final long offset = data.getOffset();
            final long targetSize = data.getFileSize();
            final ByteString byteData = data.getData();
            final long dataLength = byteData.size();

            FileRequestContext frc = mRequester.getRequestContext(remoteName);
            // Chunks for names without a request context are dropped.
            if (frc != null) {
                TransferCache transferCache = (TransferCache) frc.getTransferCacheObject();
                // The TransferCache is kept on the request context, so its cache file and
                // stopwatch persist across chunks, and the stopwatch times from the first chunk
                // seen.
                if (transferCache == null) {
                    transferCache = new TransferCache();
                    transferCache.cacheFile = getCacheFile(mContext, data);
                    frc.setTransferCacheObject(transferCache);
                }
                File cacheFile = transferCache.cacheFile;

                ByteSink sink;
                // An offset of zero or less restarts the transfer from scratch. Any other offset
                // appends, and the offset value itself is not used to position the write.
                if (offset <= 0) {
                    cacheFile.delete();
                    sink = Files.asByteSink(cacheFile);
                } else {
                    sink = Files.asByteSink(cacheFile, FileWriteMode.APPEND);
                }

                long currentSize = cacheFile.length();
                // Caps the write at the bytes still missing. For example, with a target of 1000,
                // 900 bytes on disk and a 200-byte chunk, only 100 bytes are written and the file
                // reaches exactly 1000.
                long maxTransfer = Math.max(targetSize - currentSize, 0);
                // write data to a cache file
                try {
                    InputStream dataInput = byteData.newInput();
                    if (maxTransfer < dataLength) {
                        dataInput = ByteStreams.limit(dataInput, maxTransfer);
                    }
                    sink.writeFrom(dataInput);

                    currentSize = cacheFile.length();
                    if (currentSize == targetSize) {
                        // we are done copy to target
                        File targetFile = frc.getResultFile();
                        Files.move(cacheFile, targetFile);
                        LOG.d("Transfer complete, renamed %s > %s", cacheFile, targetFile);
                        String elapsedString = transferCache.stopwatch.toString();
                        long elapsedTimeInMS = transferCache.stopwatch.elapsed(TimeUnit.MILLISECONDS);
                        // For example, 2048 bytes in 500 ms gives 2 kB / 0.5 s = 4.0 kByte/s.
                        float speedInKByteS = (targetSize / 1024.0f) / (elapsedTimeInMS / 1000.0f);
                        LOG.d("Transfer time: " + elapsedString + 
                        		" kByte/s: " + speedInKByteS);
                        // False on success, in contrast to the true passed when a write fails.
                        frc.setDone(false);
                    } else if(currentSize > targetSize) {
                        // too long, delete and try again
                        throw new IOException("Transferred file too long");
                    } else {
                        // Progress is reported in bytes written so far against the announced
                        // total.
                        frc.setProgress(currentSize, targetSize);
                    }
                } catch (IOException e) {
                    // write error, request retry
                    cacheFile.delete();
                    frc.setDone(true);
                }
            }
        }

        private static class TransferCache {
            public File cacheFile;
            public final Stopwatch stopwatch = Stopwatch.createStarted();
        }
    }
}
