/*
 * Stand-in for the Volley fork (com.android.volley) the app was built with, written for this project: the fork is
 * not served. A queue of requests served by a small fixed pool of worker threads. Each worker sends a request
 * through the HttpStack it was given, tries again on a timeout or a broken exchange as the request's retry policy
 * allows, turns the answer into the request's result, and hands result or error to the listeners on the main
 * thread. A canceled request gets neither.
 */
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.error.NetworkError;
import com.android.volley.error.NoConnectionError;
import com.android.volley.error.ServerError;
import com.android.volley.error.TimeoutError;
import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.HttpStack;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RequestQueue {

    public static final int DEFAULT_POOL_SIZE = 4;

    private final HttpStack mStack;
    private final int mPoolSize;
    private final BlockingQueue<Request<?>> mWaiting = new LinkedBlockingQueue<>();
    private final Set<Request<?>> mCurrent = new HashSet<>();
    private final List<Thread> mWorkers = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public RequestQueue(HttpStack stack, int poolSize) {
        mStack = stack;
        mPoolSize = poolSize;
    }

    public RequestQueue(HttpStack stack) {
        this(stack, DEFAULT_POOL_SIZE);
    }

    /** Starts the workers; does nothing when they already run. */
    public synchronized void start() {
        if (!mWorkers.isEmpty()) {
            return;
        }
        for (int i = 0; i < mPoolSize; i++) {
            Thread worker = new Thread(this::work, "Volley-" + i);
            worker.setDaemon(true);
            mWorkers.add(worker);
            worker.start();
        }
    }

    /** Stops the workers once their current request is done; waiting requests stay queued for a later start(). */
    public synchronized void stop() {
        for (Thread worker : mWorkers) {
            worker.interrupt();
        }
        mWorkers.clear();
    }

    public <T> Request<T> add(Request<T> request) {
        synchronized (mCurrent) {
            mCurrent.add(request);
        }
        mWaiting.add(request);
        return request;
    }

    /** Cancels every queued or running request whose tag equals {@code tag}. */
    public void cancelAll(Object tag) {
        synchronized (mCurrent) {
            for (Request<?> request : mCurrent) {
                if (request.getTag() == tag || (tag != null && tag.equals(request.getTag()))) {
                    request.cancel();
                }
            }
        }
    }

    private void work() {
        while (!Thread.currentThread().isInterrupted()) {
            Request<?> request;
            try {
                request = mWaiting.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                if (!request.isCanceled()) {
                    process(request);
                }
            } finally {
                synchronized (mCurrent) {
                    mCurrent.remove(request);
                }
            }
        }
    }

    private <T> void process(final Request<T> request) {
        Response<T> response;
        try {
            response = request.parseNetworkResponse(perform(request));
        } catch (VolleyError e) {
            response = Response.error(e);
        } catch (RuntimeException e) {
            response = Response.error(new VolleyError(e));
        }
        final Response<T> outcome = response;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (request.isCanceled()) {
                    return;
                }
                if (outcome.isSuccess()) {
                    request.deliverResponse(outcome.result);
                } else {
                    request.deliverError(outcome.error);
                }
            }
        });
    }

    /** Sends the request until it gets a 2xx answer, or throws the error its retry policy gives up on. */
    private NetworkResponse perform(Request<?> request) throws VolleyError {
        while (true) {
            NetworkResponse answer;
            try {
                answer = mStack.performRequest(request);
            } catch (SocketTimeoutException e) {
                request.getRetryPolicy().retry(new TimeoutError(e));
                continue;
            } catch (ConnectException | UnknownHostException e) {
                throw new NoConnectionError(e);
            } catch (IOException e) {
                request.getRetryPolicy().retry(new NetworkError(e));
                continue;
            }
            if (answer.statusCode < 200 || answer.statusCode > 299) {
                throw new ServerError(answer);
            }
            return answer;
        }
    }
}
