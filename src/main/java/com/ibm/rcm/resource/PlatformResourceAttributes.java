package com.ibm.rcm.resource;

import javax.rcm.ResourceAttributes;

/**
 * A resource managed by the VM, which fills in the fields when the resource is registered with it.
 */
public abstract class PlatformResourceAttributes implements ResourceAttributes {
    private long handle;
    private long maxBandwidth;

    /** The VM's handle of the resource. */
    public long getHandle() {
        return handle;
    }

    public long getMaxBandwidth() {
        return maxBandwidth;
    }
}
