package com.ibm.oti.vm;

import java.lang.management.ManagementFactory;

/**
 * Stand-in for the VM's internal access class, which is not available here.
 */
public class VM {
    /**
     * @return the current thread's CPU time in nanoseconds
     */
    public static long updateThreadCPUTime() {
        return ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
    }
}
