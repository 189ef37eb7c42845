package com.ibm.rcm.resource;

import javax.rcm.ResourceAttributes;

/**
 * The threads running in a tenant at a time. Get it from javax.rcm.ResourceAttributesFactory by
 * its name, the name of this class.
 */
public class RunningThreadsResourceAttributes implements ResourceAttributes {
    public String getName() {
        return getClass().getName();
    }

    public boolean isReservable() {
        return false;
    }

    public boolean isUnbounded() {
        return true;
    }

    public long getTotalQuantity() {
        return Long.MAX_VALUE;
    }

    /** No usage rate is kept. */
    public long getRateManagementPeriod() {
        return 0;
    }

    public long getGranularity() {
        return 1;
    }

    public boolean isDisposable() {
        return true;
    }
}
