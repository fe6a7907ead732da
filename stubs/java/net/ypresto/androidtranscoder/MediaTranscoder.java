/*
 * Stand-in for android-transcoder's MediaTranscoder (net.ypresto.androidtranscoder, not served). No
 * video encoder is rebuilt here: transcodeVideo hands the file on unchanged, copying the input to the
 * output path on a worker thread, and reports progress, then completion, failure or cancellation (of
 * the returned Future) to the listener: on the calling thread's Looper if it has one, else on the
 * worker thread. The format strategy is accepted and not applied.
 */
package net.ypresto.androidtranscoder;

import android.os.Handler;
import android.os.Looper;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MediaTranscoder {

    private static volatile MediaTranscoder sInstance;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public interface Listener {

        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }

    private MediaTranscoder() {
    }

    public static MediaTranscoder getInstance() {
        if (sInstance == null) {
            synchronized (MediaTranscoder.class) {
                if (sInstance == null) {
                    sInstance = new MediaTranscoder();
                }
            }
        }
        return sInstance;
    }

    public Future<Void> transcodeVideo(final String inPath, final String outPath, MediaFormatStrategy outFormatStrategy,
                                       final Listener listener) {
        Looper looper = Looper.myLooper();
        // In this stub, when the calling thread has no Looper, the callbacks run on the worker
        // thread; android-transcoder falls back to the main Looper in that case.
        final Handler handler = looper != null ? new Handler(looper) : null;
        return mExecutor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    File in = new File(inPath);
                    long total = in.length();
                    long done = 0;
                    byte[] buffer = new byte[64 * 1024];
                    try (InputStream input = new FileInputStream(in); OutputStream output = new FileOutputStream(outPath)) {
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            if (Thread.currentThread().isInterrupted()) {
                                throw new InterruptedIOException();
                            }
                            output.write(buffer, 0, read);
                            done += read;
                            // Progress here is the share of bytes copied so far: 128 KiB of a 256
                            // KiB file gives 0.5, and an empty file gives 1.0. Android-transcoder
                            // instead works it out from the media timestamps it has written.
                            final double progress = total > 0 ? (double) done / total : 1.0;
                            deliver(handler, new Runnable() {
                                @Override
                                public void run() {
                                    listener.onTranscodeProgress(progress);
                                }
                            });
                        }
                    }
                    deliver(handler, new Runnable() {
                        @Override
                        public void run() {
                            listener.onTranscodeCompleted();
                        }
                    });
                } catch (InterruptedIOException e) {
                    new File(outPath).delete();
                    deliver(handler, new Runnable() {
                        @Override
                        public void run() {
                            listener.onTranscodeCanceled();
                        }
                    });
                    throw e;
                } catch (final Exception e) {
                    deliver(handler, new Runnable() {
                        @Override
                        public void run() {
                            listener.onTranscodeFailed(e);
                        }
                    });
                    throw e;
                }
                return null;
            }
        });
    }

    private static void deliver(Handler handler, Runnable callback) {
        if (handler != null) {
            handler.post(callback);
        } else {
            callback.run();
        }
    }
}
