/*
 * Runs queued CallbackObject tasks one at a time on the thread that executes run, and reports to
 * the owner callback when the thread goes idle or a task overruns. Producers add work with
 * addProcessedObject, which wakes the waiting loop through the shared synch monitor. For each task
 * the loop registers a Timer listener keyed by counter. timer() then passes the stalled task to
 * the owner, or passes Boolean.FALSE once the idle limit is reached.
 */
package com.zalnoren.mbs.impl.services.cm.util;

import com.zalnoren.mbs.framework.event.Queue;
import com.zalnoren.mbs.impl.services.cm.CMActivator;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import org.osgi.framework.BundleContext;

public final class CMAsynchDispatcher implements Runnable, TimerListener {


    private static final int DEFAULT_WAIT_TIMEOUT = 1000;
    /**
     * Number of consecutive empty waits before run ends; it also divides CMActivator.timeout into
     * waitTimeout.
     */
    private static final int DEFAULT_ITERATIONS = 60;

    private final Queue queue;
    /**
     * Event id of the Timer listener for the task in progress; it advances after each task, so a
     * late event carrying an older id no longer matches in timer().
     */
    private int counter = 0;
    private final Object synch = new Object();
    private final CallbackObject threadOwner;
    private CallbackObject enteredCallback;
    private boolean running = true;
    private int waitTimeout = DEFAULT_WAIT_TIMEOUT;


    public CMAsynchDispatcher(CallbackObject threadOwner, Queue queue, BundleContext context) {
        this.threadOwner = threadOwner;
        this.queue = queue;
        // For example, a timeout of 60000 gives 1000 ms per wait, so an idle thread quits after
        // about 60 s of empty waits and a task is reported stalled after 10000 ms.
        waitTimeout = CMActivator.timeout / DEFAULT_ITERATIONS;
    }

    public void addProcessedObject(CallbackObject pObj) {
        synchronized (synch) {
            queue.put(pObj);
            synch.notifyAll();
        }
    }

    public void wake() {
        synchronized (synch) {
            synch.notifyAll();
        }
    }

    public void timer(int event) {
        synchronized (synch) {
            // Event -1 is the idle signal from run; work that arrives in the meantime cancels it.
            if ((event == -1) && (queue.size() > 0)) {
                return;
            }
            Object callback = (event == counter) ? enteredCallback : Boolean.FALSE;
            if (event == counter || event == -1) {
                running = false;
                try {
                    threadOwner.callBack(callback);
                } catch (Exception e) {
                }
            }
        }
    }

    public void close() {
        synchronized (synch) {
            running = false;
            synch.notifyAll();
        }
    }

    public void run() {
        int i = 0;
        while (i < DEFAULT_ITERATIONS) {
            synchronized (synch) {
                if (!running) {
                    break;
                }
                if (queue.size() == 0) {
                    try {
                        //Wait for notification or waitTimeout milliseconds
                        //whichever happens first.
                        synch.wait(waitTimeout);
                    } catch (InterruptedException e) {
                    }
                }
                if (!running) {
                    break;
                }
            }
            // i counts rounds that found nothing to do and is reset to 0 whenever a task is run.
            if (getQueueSize() == 0) {
                i++;
            }
            // A callback that blocks too long is reported to the owner through the Timer;
            // without a Timer no such report is made.
            while (getQueueSize() > 0) {
                CallbackObject pObj = null;
                synchronized (synch) {
                    // A closed or stalled dispatcher leaves the queued tasks to the next one.
                    if (!running) {
                        break;
                    }
                    pObj = (CallbackObject) queue.get();
                    if (pObj == null) {
                        //Shouldn't normally be here.
                        continue;
                    }
                    // remember the callback currently being processed, before timer() can ask
                    enteredCallback = pObj;
                }
                Timer timer = CMActivator.getTimer();
                if (timer != null) {
                    timer.addNotifyListener(this, 5, Timer.ONE_SHOT, waitTimeout*10, getCounter());
                }
                try {
                    if (running) {
                        i = 0;
                        pObj.callBack();
                    }
                } catch (Exception e) {
                } finally {
                    synchronized (synch) {
                        //When we get here we can be sure that we are finished with our activity.
                        if (timer != null) {
                            // Post-increment removes the listener under the id it was added with,
                            // then moves on to the next id.
                            timer.removeListener(this, counter++);
                        }
                    }
                    enteredCallback = null;
                }
            }
        }
        //If we had to wait for DEFAULT_ITERATIONS*waitTimeout milliseconds we call it DEAD.
        if (i == DEFAULT_ITERATIONS && running) {
            // The owner receives Boolean.FALSE unless timer() finds the queue non-empty.
            timer(-1);
        }
    }

    private int getQueueSize() {
        synchronized (synch) {
            return queue.size();
        }
    }

    private int getCounter() {
        synchronized (synch) {
            return counter;
        }
    }

}
