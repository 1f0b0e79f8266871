/*
 * A process-wide singleton that keeps its observers in a CopyOnWriteArrayList. Registering during
 * a notification is allowed, and each loop walks the list as it stood when the loop began. The
 * global snapshot handler and the worker loop call notifyObservers after each sample.
 */
package com.alibaba.apm.jstackplus.observable;

import com.alibaba.apm.common.log.TraceLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the registered observers of each sampling.
 */
public final class JStackPlusObservable {

    private static final JStackPlusObservable SINGLETON = new JStackPlusObservable();

    private final List<JStackPlusObserver> observers = new CopyOnWriteArrayList<JStackPlusObserver>();

    private JStackPlusObservable() {
    }

    public static JStackPlusObservable getSingleton() {
        return SINGLETON;
    }

    /**
     * Duplicates are not checked, so an observer registered twice is called twice per sampling.
     */
    public void registObserver(JStackPlusObserver observer) {
        observers.add(observer);
    }

    public void notifyObservers(int snapshotType, long fetchTime) {
        for (JStackPlusObserver observer : observers) {
            // A Throwable from one observer is logged and the remaining observers are still
            // called, so one failing observer does not end the sampling.
            try {
                observer.update(snapshotType, fetchTime);
            } catch (Throwable t) {
                TraceLogger.warn("JStack Plus observer failed", t);
            }
        }
    }
}
