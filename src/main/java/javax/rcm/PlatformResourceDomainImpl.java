package javax.rcm;

import com.ibm.rcm.resource.CpuTimeResourceAttributes;
import com.ibm.rcm.resource.PlatformResourceAttributes;
import com.ibm.rcm.resource.config.PlatformConstraint;
import com.ibm.tenant.TenantContext;
import com.ibm.tenant.internal.TenantAccessFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * The part of a resource domain of a platform managed resource that the VM keeps: a virtual
 * resource container, which holds the domain's consumers and counts their usage.
 */
class PlatformResourceDomainImpl {
    private static final PlatformResourceDomainHandler handler = PlatformResourceDomainHandler.getInstance();
    /** <resource attributes, usage of terminated domains> */
    private static final Map<PlatformResourceAttributes, Long> totalUsageOfTerminatedDomains = new HashMap<PlatformResourceAttributes, Long>();

    // Starts CPU management once: CPU throttling runs when a tenant's globals are created, when a
    // tenant thread detaches, and every second for every attached thread.
    static {
        TenantAccessFactory.getAccess().addGlobalListener(CPUThrottlingRunnable.getInstance());
        new AbstractCPUSignalGenerator(1000) {
            protected void signalCpuThrottling() {
                TenantAccessFactory.getAccess().signalAttachedThreads(throttlingRunnable);
            }
        }.createAndStartDaemon();
    }

    private final PlatformResourceAttributes resourceAttributes;
    private final long rcID;
    /** The platform constraint in force, or null. */
    private PlatformConstraint platformConstraint;
    private volatile boolean terminated = false;
    /** The usage kept at termination. */
    private long usage;

    PlatformResourceDomainImpl(PlatformResourceAttributes resourceAttributes, String name) {
        this.resourceAttributes = resourceAttributes;
        rcID = handler.createVirtualResourceContainer(resourceAttributes.getHandle(), name);
    }

    /**
     * Switches the VM's usage rate control on, or updates it with the new constraint when one is
     * in force.
     */
    synchronized void addPlatformConstraint(PlatformConstraint constraint) {
        if (null == platformConstraint) {
            handler.enableUsageRateControl(rcID, constraint);
        } else {
            handler.updateUsageRateControl(rcID, constraint);
        }
        platformConstraint = constraint;
    }

    /**
     * Switches the VM's usage rate control off when the constraint is the one in force.
     */
    synchronized void removePlatformConstraint(PlatformConstraint constraint) {
        if (constraint == platformConstraint) {
            handler.disableUsageRateControl(rcID);
            platformConstraint = null;
        }
    }

    void enableUserConstraints(InternalResourceDomain internalDomain) {
        handler.enableUserConstraints(rcID, internalDomain.getResourceDomain());
    }

    void disableUserConstraints() {
        handler.disableUserConstraints(rcID);
    }

    void enableUserNotifications(InternalResourceDomain internalDomain) {
        handler.enableUserNotifications(rcID, internalDomain.getResourceDomain());
    }

    void disableUserNotifications() {
        handler.disableUserNotifications(rcID);
    }

    void addConsumer(Object consumerObj) {
        handler.addConsumer(rcID, consumerObj);
        if (isCpuTimeOfTenant(consumerObj)) {
            TenantAccessFactory.getAccess().addListener((TenantContext) consumerObj,
                    CPUThrottlingRunnable.getInstance());
        }
    }

    void removeConsumer(Object consumerObj) {
        handler.removeConsumer(rcID, consumerObj);
        if (isCpuTimeOfTenant(consumerObj)) {
            TenantAccessFactory.getAccess().removeListener((TenantContext) consumerObj,
                    CPUThrottlingRunnable.getInstance());
        }
    }

    private boolean isCpuTimeOfTenant(Object consumerObj) {
        return (consumerObj instanceof TenantContext)
                && (resourceAttributes instanceof CpuTimeResourceAttributes);
    }

    /**
     * Keeps the usage for the total of terminated domains and destroys the container.
     */
    void terminate() {
        usage = getUsage();
        terminated = true;
        synchronized (totalUsageOfTerminatedDomains) {
            Long total = totalUsageOfTerminatedDomains.get(resourceAttributes);
            totalUsageOfTerminatedDomains.put(resourceAttributes, (null == total) ? usage : total + usage);
        }
        handler.destroyVirtualResourceContainer(rcID);
    }

    long getUsage() {
        return terminated ? usage : handler.getUsage(rcID, resourceAttributes.getHandle());
    }

    long getUsageRate() {
        return handler.getUsageRate(rcID, resourceAttributes.getHandle());
    }

    static long getTotalUsageOfTerminatedDomains(PlatformResourceAttributes resourceAttributes) {
        synchronized (totalUsageOfTerminatedDomains) {
            Long total = totalUsageOfTerminatedDomains.get(resourceAttributes);
            return (null == total) ? 0 : total;
        }
    }
}
