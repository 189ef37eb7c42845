package com.ibm.rcm.resource.config;

import javax.rcm.Constraint;
import javax.rcm.ResourceDomain;

/**
 * A constraint on a platform managed resource, which the VM enforces.
 */
public class PlatformConstraint implements Constraint {
    /**
     * @return proposed: the VM limits the usage itself
     */
    public long preConsume(ResourceDomain domain, long current, long proposed) {
        return proposed;
    }
}
