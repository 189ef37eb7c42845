package com.ibm.rcm.resource;

/**
 * CPU time in nanoseconds, managed by the VM. Get it from javax.rcm.ResourceAttributesFactory by
 * its name, the name of this class.
 */
public class CpuTimeResourceAttributes extends PlatformResourceAttributes {
    /** Filled in by the VM. */
    private int numOfLogicalProcessors;

    public int getNumOfLogicalProcessors() {
        return numOfLogicalProcessors;
    }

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

    /** One second. */
    public long getRateManagementPeriod() {
        return 1000000000L;
    }

    public long getGranularity() {
        return 1;
    }

    public boolean isDisposable() {
        return false;
    }
}
