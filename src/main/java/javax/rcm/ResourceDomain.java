package javax.rcm;

import com.ibm.rcm.resolver.ResourceConsumerResolver;
import com.ibm.rcm.resolver.ResourceConsumerResolverCenter;

/**
 * A named domain of one resource: its consumers are granted, and reserve, quantities of the
 * resource under the domain's constraints, and its notifications are told of every change.
 */
public class ResourceDomain {
    private final ResourceAttributes resourceAttributes;
    private final String name;
    private final InternalResourceDomain internalDomain;

    /**
     * @throws IllegalArgumentException when a live domain of the same name and attributes exists
     */
    public ResourceDomain(ResourceAttributes resourceAttributes, String name) {
        this.resourceAttributes = resourceAttributes;
        this.name = name;
        internalDomain = new InternalResourceDomain(this);
    }

    public String getName() {
        return name;
    }

    public ResourceAttributes getResourceAttributes() {
        return resourceAttributes;
    }

    /**
     * @param consumer a thread that has not been started, a tenant, or null
     */
    public void addConsumer(Object consumer) {
        internalDomain.addConsumer(consumer);
        ResourceConsumerResolver resolver = ResourceConsumerResolverCenter.getResolver();
        if (resolver.isConsumerTypeSupported(consumer)) {
            resolver.resolveResourceConsumer(consumer).bind(this);
        }
    }

    public void removeConsumer(Object consumer) {
        internalDomain.removeConsumer(consumer);
        ResourceConsumerResolver resolver = ResourceConsumerResolverCenter.getResolver();
        if (resolver.isConsumerTypeSupported(consumer)) {
            resolver.resolveResourceConsumer(consumer).unbind(this);
        }
    }

    public void addConstraint(Constraint constraint) {
        internalDomain.addConstraint(constraint);
    }

    public void removeConstraint(Constraint constraint) {
        internalDomain.removeConstraint(constraint);
    }

    public void addNotification(Notification notification) {
        internalDomain.addNotification(notification);
    }

    public void removeNotification(Notification notification) {
        internalDomain.removeNotification(notification);
    }

    /**
     * @return the granted quantity
     */
    public long consume(long quantity, boolean allowPartialGrant) {
        return internalDomain.consume(quantity, allowPartialGrant);
    }

    public long relinquish(long quantity) {
        return internalDomain.relinquish(quantity);
    }

    public void setReservation(long reservation) {
        internalDomain.setReservation(reservation);
    }

    public long getReservation() {
        return internalDomain.getReservation();
    }

    /**
     * @return the reservations of every domain of this resource, terminated ones not yet collected
     *         included
     */
    public long getTotalReservation() {
        return internalDomain.getTotalReservation();
    }

    public long getUsage() {
        return internalDomain.getUsage();
    }

    public long getUsageRate() {
        return internalDomain.getUsageRate();
    }

    /**
     * @return the usage of every domain of this resource, terminated ones included
     */
    public long getTotalUsage() {
        return internalDomain.getTotalUsage();
    }

    public long getTotalUsageRate() {
        return internalDomain.getTotalUsageRate();
    }

    public void terminate() {
        internalDomain.terminate();
    }

    public boolean isTerminated() {
        return internalDomain.isTerminated();
    }

    /** Called by CPUThrottlingRunnable through reflection, and by the VM. */
    private long applyConstraints(long current, long proposed) {
        return internalDomain.applyConstraints(current, proposed);
    }

    /** Called by CPUThrottlingRunnable through reflection, and by the VM. */
    private void sendNotifications(long previous, long current) {
        internalDomain.sendNotifications(previous, current);
    }
}
