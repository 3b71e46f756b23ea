/*
 * Runs queued Runnables one at a time, in the order added, on a single background-priority thread
 * that is started by the first addOperation. Up to 10000 operations can wait; put blocks while the
 * queue is full, and quit ends the loop.
 */
package com.jalverex.sdk.internal;

import java.util.concurrent.ArrayBlockingQueue;

public class JalverexBackgroundQueue extends Thread {

    private final ArrayBlockingQueue<Runnable> mQueue;  // Here we store pending operations

    private volatile boolean mQuit = false;

    private String queueName;

    public  JalverexBackgroundQueue() {
        mQueue = new ArrayBlockingQueue<Runnable>(10000);
    }

    public void addOperation(Runnable nuovaRunnable) {
        // The lock keeps two first callers from both calling start, since starting a thread a
        // second time throws.
        synchronized (this) {
            if (!isAlive()) {
                start();
            }
        }
        try {
			mQueue.put(nuovaRunnable);
		} catch (InterruptedException e) {
		}
    }

    @Override
    public void run() {
        super.run();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
        try {
            Runnable operation = null;
            while ((operation = mQueue.take()) != null) {
                operation.run();
            }
        }
        catch (Exception ex) {
            // Exceptions thrown by an operation also land here; unless quit was called, the outer
            // loop goes back to taking the next item.
            if (mQuit) {
                return;
            }
        }
        }      
    }

    public void quit() {
        mQuit = true;
        interrupt();
    }
    
    public void setJalverexQueueName(String name) {
    	queueName = name;
    }
    
    public String getJalverexQueueName() {
    	if (queueName != null) return queueName;
    	return "JalverexBackgroundQueue";
    }
}
