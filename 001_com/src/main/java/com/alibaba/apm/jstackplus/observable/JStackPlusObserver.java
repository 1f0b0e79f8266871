package com.alibaba.apm.jstackplus.observable;

/**
 * Told of each sampling: its type (JStackPlusConstant's type indexes) and how long it took, in ms.
 */
public interface JStackPlusObserver {

    void update(int snapshotType, long fetchTime);
}
