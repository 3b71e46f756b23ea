/*
 * A Thread running its own Looper, so Runnables handed to it run one at a time, in posting order,
 * on that thread. The constructor starts it and blocks until run has created the Handler. execute
 * and executeDelayed post to that Handler, and requestStop posts a task that quits the Looper.
 * checkOnLooperThread compares the caller with the stored thread id.
 */
package com.jalverex.sdk.internal;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class JalverexBackgroundQueue extends Thread implements Executor {
    private String tag = "";
    /**
     * Monitor for the handoff: run publishes handler and threadId under it and notifies, while
     * requestStart waits on it.
     */
    private final Object looperStartedEvent = new Object();
    private Handler handler = null;
    private boolean running = false;
    private long threadId;

    public JalverexBackgroundQueue() {
        this(null);
    }

    public JalverexBackgroundQueue(String name) {
        super();

        // For example, "net" becomes "JalverexSDK net". A null name keeps the default thread name,
        // and the tag becomes "JalverexSDK".
        if (name != null && !name.startsWith("JalverexSDK"))
            name = "JalverexSDK " + name;

        if (name != null) {
            setName(name);
        }

        tag = name != null ? name : "JalverexSDK";

        // Starting from the constructor means the object is running and has a Handler by the time
        // construction returns.
        requestStart();
    }

    @Override
    public void run() {
        Looper.prepare();

        synchronized (looperStartedEvent) {
            JalverexLog.VDLog(tag, "New thread started with ID: " + Thread.currentThread().getId());
            // The Handler binds to the Looper prepared above on this thread, so it must come after
            // Looper.prepare.
            handler = new Handler();
            threadId = Thread.currentThread().getId();
            looperStartedEvent.notify();
        }

        Looper.loop();
    }

    public void requestStart() {
        // The flag stops a second start(), which Thread rejects with an
        // IllegalThreadStateException.
        if (running)
            return;

        running = true;
        handler = null;
        start();

        synchronized (looperStartedEvent) {
            // The loop guards against spurious wakeups. After an interrupt it clears running but
            // keeps waiting until handler is set.
            while (handler == null) {
                try {
                    looperStartedEvent.wait();
                } catch (InterruptedException e) {
                    JalverexLog.VDLog(tag, "Can not start looper thread");
                    running = false;
                }
            }
        }
    }

    @SuppressLint("NewApi")
    public void requestStop(final Runnable done) {
        if (!running) {
            JalverexLog.VDLog(tag, "Stopping thread... not running " +  this.getName());
            return;
        }

        running = false;
        JalverexLog.VDLog(tag, "Stopping thread... " + this.getName());

        // quitSafely runs messages already due before stopping and drops delayed ones; done runs
        // on the looper thread after that call.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Looper.myLooper().quitSafely();
                if (done != null)
                    done.run();
                JalverexLog.VDLog(tag, "Looper thread finished " +  getName());
            }
        });
    }

    public void requestStop() {
        requestStop(null);
    }

    public boolean checkOnLooperThread() {
        return (Thread.currentThread().getId() == threadId);
    }

    // For the Executor interface
    @Override
    public void execute(Runnable command) {
        // Calls before start or after requestStop are logged and dropped, not queued.
        if (!running) {
            JalverexLog.VDLog(tag, "Running looper executor without calling requestStart()" +  this.getName());
            return;
        }

        handler.post(command);
    }

    /**
     * The delay is passed to postDelayed, so the command runs on the looper thread no sooner than
     * that many milliseconds later.
     */
    public void executeDelayed(Runnable command, int delayMilliseconds) {
        if (!running) {
            JalverexLog.VDLog(tag, "Running looper executor without calling requestStart()" +  this.getName());
            return;
        }

        handler.postDelayed(command, delayMilliseconds);
    }
}
