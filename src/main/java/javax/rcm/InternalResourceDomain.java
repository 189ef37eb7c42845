package javax.rcm;

import com.ibm.oti.util.Msg;
import com.ibm.rcm.resolver.ResourceConsumerResolverCenter;
import com.ibm.rcm.resource.PlatformResourceAttributes;
import com.ibm.rcm.resource.RunningThreadsResourceAttributes;
import com.ibm.rcm.resource.config.PlatformConstraint;
import com.ibm.tenant.TenantContext;
import com.ibm.tenant.internal.TenantAccessFactory;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A resource domain class used to track runtime information of resource domains */
class InternalResourceDomain {
	/**
	 * Keeps reference tracks of all active internal domains.
	 * <resource attrs, <domain name, active domain instance>>
	 */
    private static ConcurrentHashMap<ResourceAttributes, ConcurrentHashMap<String, InternalResourceDomain>> activeInternalDomains = new ConcurrentHashMap<ResourceAttributes, ConcurrentHashMap<String, InternalResourceDomain>>();
	/** Maintains the total free usage of every resource type
	 * <resourceAttributes, freeQuantity> This map is used by non-platform managed resources
	 *	only since platform managed resources maintains their own free quantity data.
	 * The free quantity count in this map is decreased by
	 * - increasing reservation
	 * - increasing usage
	 */
    private static ConcurrentHashMap<ResourceAttributes, Long> totalFreeUsageOfBasicResources = new ConcurrentHashMap<ResourceAttributes, Long>();
	/**
	 * Used to keep track of the usage of all terminated internal domains.
	 * Only kept for non-platform managed basic resources
	 */
    private static Map<ResourceAttributes, Long> totalUsageConsumedByTerminatedDomains = new ConcurrentHashMap<ResourceAttributes, Long>();
	/** The thread pool for processing notifications */
    private final static int NOTIFICATION_POOL_SIZE = 5;
    /**
     * One pool of five threads is shared by every domain, so notifications from all domains queue
     * behind one another and may run after consume or relinquish has returned.
     */
    private static ExecutorService notificationExec = Executors
            .newFixedThreadPool(NOTIFICATION_POOL_SIZE,
                    TenantAccessFactory.getAccess().getRootWrappedThreadFactory(
                            Executors.defaultThreadFactory()));
	/**
	 * Trackers of terminated internal domains that still hold a reservation.
	 * <resourceAttributes, trackers>
	 * This is only for non-platform managed basic resources.
	 */
    private static ConcurrentHashMap<ResourceAttributes, Set<TerminatedDomainTracker>> terminatedInternalDomainTrackers = new ConcurrentHashMap<ResourceAttributes, Set<TerminatedDomainTracker>>();
    /**
     * Trackers are enqueued in their resource's queue once their terminated domain becomes phantom
     * reachable; checkQueue drains it under the resource lock before the free total is read.
     * <resourceAttributes, queue>
     */
    private static ConcurrentHashMap<ResourceAttributes, ReferenceQueue<InternalResourceDomain>> referenceQueues = new ConcurrentHashMap<ResourceAttributes, ReferenceQueue<InternalResourceDomain>>();
    /**
     * Set only by terminate when the reservation is positive, and cleared when a terminated
     * domain's reservation is set to 0.
     */
    private TerminatedDomainTracker tracker;
    private final ResourceDomain domain;
    private final ResourceAttributes resourceAttributes;
    private final String name;
    /**
     * Volatile so the unsynchronized getters see the latest value; writes happen under this
     * domain's lock.
     */
    private volatile long currentUsage = 0L;
    private volatile long reservation = 0L;
    private volatile boolean terminated = false;
    private CopyOnWriteArrayList<Constraint> constraints = new CopyOnWriteArrayList<Constraint>();
    private CopyOnWriteArrayList<Notification> notifications = new CopyOnWriteArrayList<Notification>();
    /**
     * Fixed by the first added consumer and never reset, even after every consumer is removed;
     * Null.class marks a null first consumer.
     */
    private Class<?> consumerType;
    /** The usage rate recorder. This field is not null when usage rate recording is needed */
    private UsageRateRecorder usageRateRecorder;
	/** The implementation for platform managed resources */
    private PlatformResourceDomainImpl platformImpl;

    /**
     * Phantom reference to keep track of terminated internal domains. When an internal domain
     * is terminated, its reservation is still kept; it is released once the domain
     * becomes phantom reachable.
     */
    private static class TerminatedDomainTracker extends PhantomReference<InternalResourceDomain> {
        /**
         * Lowered by setReservation on the terminated domain, and read by checkQueue once the
         * domain is collected.
         */
        private long reservation;

        /**
         * @param internalDomain must be terminated and its reservation is greater than 0
         */
        TerminatedDomainTracker(InternalResourceDomain internalDomain,
                ReferenceQueue<InternalResourceDomain> queue) {
            // Registering with the queue lets checkQueue find this tracker after the domain is
            // collected; a phantom reference never hands the domain back.
            super(internalDomain, queue);
            // Copied here so the amount can still be returned once the domain object is gone.
            this.reservation = internalDomain.getReservation();
            // Argument check
            if (!internalDomain.isTerminated() || 0 == reservation) {
                // terminate sets terminated before it builds the tracker, which this check
                // requires.
                throw new AssertionError();
            }
        }

        long getReservation() {
            return this.reservation;
        }

        /**
         * Transfer the reservation to this domain tracker. The tracked domain should have reservation as 0
         */
        void setReservation(long reservation) {
            this.reservation = reservation;
        }
    }

    /**
     * Records consumed quantities and reports the total quantity consumed
     * within the last period.
     */
    private static class UsageRateRecorder {
		/** Holds all records that are still valid according to the usage rate recorder period */
        Queue<ConsumeRecord> recordQueue = new ConcurrentLinkedQueue<ConsumeRecord>();
        /**
         * Compared against differences of System.nanoTime, so the period is taken in nanoseconds.
         */
        final long interval;

        public UsageRateRecorder(long interval) {
            this.interval = interval;
        }

        /**
         * Records are appended in arrival order, so dropping from the head stops at the first
         * record still inside the period. Synchronized so two callers cannot interleave peek and
         * poll and drop a fresh record.
         */
        synchronized void clearOutDateRecord() {
            long now = System.nanoTime();
            while (!recordQueue.isEmpty()
                    && (now - recordQueue.peek().time) > interval) {
                recordQueue.poll();
            }
        }

        void record(long quantity) {
            clearOutDateRecord();
            recordQueue.add(new ConsumeRecord(quantity));
        }

        /**
         * Example: period 1,000,000,000 ns, 100 recorded at 0 s and 50 at 0.6 s; at 1.2 s the
         * first record is dropped and the rate is 50.
         */
        long getUsageRate() {
            clearOutDateRecord();
            long usage = 0;
            for (ConsumeRecord r : recordQueue) {
                usage += r.quantity;
            }
            return usage;
        }

        private static class ConsumeRecord {
            final long quantity;
            final long time;

            ConsumeRecord(long quantity) {
                time = System.nanoTime();
                this.quantity = quantity;
            }
        }
    }

    /**
     * Constructor. Creates an internal domain for platform managed domain or non-platform managed domain.
     *
     * Set the internal total free quantity to the resource total quantity if the current internal domain
     * is the first domain being managed.
     */
    InternalResourceDomain(ResourceDomain domain) {
        this.domain = domain;

        resourceAttributes = domain.getResourceAttributes();
        name = domain.getName();

        // A racing constructor may win the putIfAbsent, so the map is fetched again below rather
        // than using the instance created here.
        if (null == activeInternalDomains.get(resourceAttributes)) {
            activeInternalDomains.putIfAbsent(resourceAttributes,
                    new ConcurrentHashMap<String, InternalResourceDomain>());
        }
        ConcurrentHashMap<String, InternalResourceDomain> activeDomainsOfSameResource = activeInternalDomains
                .get(resourceAttributes);
        // Check early whether the domain name is used already.
        if (null != activeDomainsOfSameResource.putIfAbsent(name, this)) {
            // Names are unique only among active domains of the same resource attributes;
            // terminate frees the name again.
            throw new IllegalArgumentException(Msg
                    .getString("R28", name));
        }

        // Platform managed resources keep their usage, free quantity and rate in platformImpl; the
        // static totals of this class are not used for them.
        if (isPlatformManaged()) {
            // Create instance for platform managed resources
            platformImpl = new PlatformResourceDomainImpl(
                    (PlatformResourceAttributes) resourceAttributes, name);
        } else {
			// Update total free quantity
            synchronized (resourceAttributes) {
                // Unbounded resources get no free-total entry; consume skips the free-quantity
                // check for them.
                if (!resourceAttributes.isUnbounded()) {
					// Only initialize the total free quantity once per resource
                    if (null == totalFreeUsageOfBasicResources
                            .get(resourceAttributes)) {
                        totalFreeUsageOfBasicResources.put(resourceAttributes,
                                resourceAttributes.getTotalQuantity());
                    }
                }
            }

            // Initialize usage rate record
            long period = resourceAttributes
                    .getRateManagementPeriod();
            // A non-positive period leaves the recorder null; getUsageRate then throws before
            // reading it.
            if (period > 0) {
                usageRateRecorder = new UsageRateRecorder(period);
            }
        }
    }

    /**
     * Null is rejected before the termination check; removeConstraint checks in the opposite
     * order.
     */
    void addConstraint(Constraint constraint) {
        checkIfNull(constraint);
        checkTerminate();
        addConstraintImpl(constraint);
    }

    private void addConstraintImpl(Constraint constraint) {
        if (isPlatformManaged()) {
            // Platform constraints go only to the platform and are not kept in constraints, so
            // applyConstraints never sees them.
            if (constraint instanceof PlatformConstraint) {
                /* Platform constraint */
                platformImpl.addPlatformConstraint((PlatformConstraint) constraint);
            } else {
				/* User-defined constraint */
                synchronized (constraints) {
					/* Need synchronization to eliminate race-condition */
                    platformImpl.enableUserConstraints(this);
                    // Enabling and adding under the constraints lock pairs with
                    // removeConstraintImpl, which disables once the list is empty.
                    constraints.add(constraint);
                }
            }
        } else {
            constraints.add(constraint);
        }
    }

    void addConsumer(Object consumerObj) {
        checkTerminate();
        addConsumerImpl(consumerObj);
    }

    private void addConsumerImpl(Object consumerObj) {
        // Only a thread that has not been started, or has already finished, can be added.
        if ((consumerObj instanceof Thread) && ((Thread) consumerObj).isAlive()) {
            // A running thread cannot be added as a consumer
            throw new IllegalStateException(Msg.getString("R5E")); //$NON-NLS-1$
        }

        // Synchronize to prevent concurrency among different type addition and
        // removal among all consumers
        synchronized (this) {
            // Check type before actual addition
            checkConsumerType(consumerObj);
            if (isPlatformManaged()) {
                platformImpl.addConsumer(consumerObj);
            } else if (consumerObj instanceof TenantContext) {
                TenantContext tc = (TenantContext) consumerObj;
				//TODO: no dependency on tenantbean
                if (resourceAttributes instanceof RunningThreadsResourceAttributes) {
                    // Running-threads resources register one shared listener on the tenant;
                    // removeConsumerImpl removes it again.
                    TenantAccessFactory.getAccess().addListener(tc,
                            RCMRunningThreadsTenantListener.getInstance());
                }
            }
            // The type is set only after a successful addition and under the same lock as the
            // check, so two consumers of different types cannot both be taken as the first.
            if (null == consumerType) {
                setConsumerType(consumerObj);
            }
        }
    }

    private void checkConsumerType(Object consumerObj) {
        // No check until the first consumer fixes the type. Afterwards a null consumer passes only
        // if the first was null, and any other must be an instance of the fixed type.
        if (null == consumerType) {
            // First consumer to be added
            return;
        }

        if (null == consumerObj) {
            // A null consumer is only accepted when the consumer type is Null
            if (!consumerType.equals(Null.class)) {
                throw new IllegalArgumentException(Msg
                        .getString("R2B", new String[]{consumerType
                                .getName(), "null"}));
            }

        } else {
            // general consumer object
            if (!consumerType.isAssignableFrom(consumerObj.getClass())) {
                throw new IllegalArgumentException(Msg
                        .getString("R2B", new String[]{consumerType
                                .getName(), consumerObj.getClass().getName()}));
            }
        }
    }

    /**
     * Set the consumer type to the most derived matching consumer type.
     */
    private void setConsumerType(Object consumerObj) {
        if (null == consumerObj) {
			/* there is no way to distinguish a null consumer by class */
            consumerType = Null.class;
            return;
        }

        // The order of getConsumerTypes matters: the first listed type the consumer is an instance
        // of is taken, then any later listed type that is a subtype of the current choice replaces
        // it.
        for (Class<?> clazz : ResourceConsumerResolverCenter
                .getResolver().getConsumerTypes()) {
            if (null == consumerType) {
				// Set the class if the first matching class
                if (clazz.isAssignableFrom(consumerObj.getClass())) {
                    consumerType = clazz;
                }
            } else {
                // To the more derived one
                if (consumerType.isAssignableFrom(clazz)) {
                    consumerType = clazz;
                }
            }
        }

        // With assertions off, a consumer matching no listed type leaves consumerType null, so the
        // next consumer is again treated as the first.
        assert (null != consumerType);
    }

    void addNotification(Notification notification) {
        checkIfNull(notification);
        checkTerminate();
        addNotificationImpl(notification);
    }

    private void addNotificationImpl(Notification notification) {
        // Enabling and adding under one lock pairs with removeNotificationImpl, which disables
        // platform notifications when the list becomes empty.
        synchronized (notifications) {
            if (isPlatformManaged()) {
				/* Register interest in notification */
                platformImpl.enableUserNotifications(this);
            }
            notifications.add(notification);
        }
    }

    /**
	 * Get the permitted quantity after all registered constraints applied to the quantity change.
	 *
	 * The smallest value permitted by the constraints is kept; a constraint returning
	 * less than the current usage denies the change.
	 */
    public long applyConstraints(long current, long proposed) {
        // Constraints only ever see increases; proposed must be at least current.
        if (proposed < current) {
            throw new IllegalArgumentException(Msg.getString("R41"));
        }
        long result = proposed;
        long limited = 0;
        // An exception from a constraint ends the loop and the limit reached so far is returned;
        // later constraints are not consulted.
        try {
            // Each constraint can only lower the grant. Example: current 10, proposed 30,
            // constraints returning 25 and 20 give 20; any constraint returning below 10 gives 10,
            // meaning nothing extra, and no later constraint raises it again.
            for (Constraint c : constraints) {
                limited = c.preConsume(domain, current, proposed);
                if (limited < current) {
					/* Not permitted value is returned by current constraint */
                    result = current;
                } else if (limited < result) {
					/* current constraint permitted a smaller value */
                    result = limited;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    void sendNotifications(final long previousUsage, final long finalUsage) {
        // A failure while submitting is printed and the remaining notifications are skipped.
        try {
            Iterator<Notification> iter = notifications.iterator();
            while (iter.hasNext()) {
                final Notification notification = iter.next();
                // Each notification runs on the shared pool, so postConsume is asynchronous and
                // its order across notifications is not guaranteed.
                notificationExec.execute(new Runnable() {
                    public void run() {
                        notification.postConsume(domain,
                                previousUsage, finalUsage);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Consume from the internal domain with no concern of the implementation class type.
	 * @param allowPartialGrant Indicate whether partial grant is allowed
	 * @return The granted quantity.
	 */
    long consume(long quantity, boolean allowPartialGrant) {
        if (isPlatformManaged()) {
            throw new UnsupportedOperationException();
        } else {
            checkTerminate();

            long granularity = resourceAttributes.getGranularity();
            // Requests are rounded up to the granularity: 10 with granularity 4 becomes 12.
            if (0 != (quantity % granularity)) {
                // Fit the request to the granularity
                quantity = ((long) Math.ceil((double) quantity / granularity))
                        * granularity;
            }

            long result = 0;
			/* we don't want reservation changes in the middle of consuming */
            long prevUsage;
            // Lock order is this domain first, then resourceAttributes; setReservation, relinquish
            // and terminate take them in the same order.
            synchronized (this) {
                long proposed = applyConstraints(currentUsage, currentUsage
                        + quantity);
                // Usage up to the reservation is already deducted from the free total, so only a
                // proposal above it needs the shared lock.
                if (!resourceAttributes.isUnbounded()
                        && proposed > reservation) {
					/* should grab quantity other than reservation */
                    // Synchronize to prevent concurrency among all domain based on the same type resource
                    synchronized (resourceAttributes) {
                        // Trackers of collected terminated domains give their reservation back
                        // before the free total is read.
                        checkQueue();

                        long totalFree = totalFreeUsageOfBasicResources
                                .get(resourceAttributes);
                        // Example: reservation 50, usage 40, free 20, request 40 gives proposed
                        // 80, capped at 70; only 30 is available, so with partial grant 20 is
                        // taken from the free total and 30 granted, otherwise nothing is taken.
                        long occupied = Math.max(reservation, currentUsage);
						/* 'totalFree' already consider 'occupied' */
                        proposed = Math.min(proposed, totalFree + occupied);
                        if ((proposed - currentUsage >= quantity)
                                || allowPartialGrant) {
                            if (proposed > occupied) {
                                decreaseTotalRemain(proposed - occupied);
                            }
                        }
                    }
                }
                result = Math.max(proposed - currentUsage, 0);

                // An all-or-nothing request that was cut short grants 0; nothing was taken from
                // the free total for it above.
                if ((result < quantity) && (!allowPartialGrant)) {
					// Not enough quantity and partial grant is not allowed, no resource is granted
                    result = 0;
                }

                // Old usage is captured inside the lock; notifications are sent even when nothing
                // was granted.
                prevUsage = currentUsage;
                if (result > 0) {
					// There is resource to grant. Change currentUsage before exiting the synchronized block.
                    currentUsage += result;
                }
            }

            sendNotifications(prevUsage, currentUsage);

            // Only granted quantities count toward the usage rate.
            if (null != usageRateRecorder && result > 0) {
                usageRateRecorder.record(result);
            }

            return result;
        }
    }

    long relinquish(long quantity) {
        if (isPlatformManaged()) {
            throw new UnsupportedOperationException();
        }

        checkTerminate();

        // Unlike consume, no rounding happens here: the quantity must already be a multiple of the
        // granularity, and 0 is accepted.
        if (quantity < 0
                || 0 != (quantity % resourceAttributes.getGranularity())) {
            throw new IllegalArgumentException();
        }
        // Only disposable resources can be given back; for others this throws.
        if (resourceAttributes.isDisposable()) {
            synchronized (this) {
                if (quantity > currentUsage) {
                    throw new IllegalStateException(Msg
                            .getString("R30")); //$NON-NLS-1$
                }

                // Only usage above the reservation goes back to the free total. Example:
                // reservation 30, usage 50, relinquish 30 returns 50 - max(20, 30) = 20, and the
                // reservation keeps holding 30.
                if (!resourceAttributes.isUnbounded() && currentUsage > reservation) {
					/* reservation remain totally unchanged */
                    synchronized (resourceAttributes) {
						/* need update total remain */
                        increaseTotalRemain(currentUsage
                                - Math.max(currentUsage - quantity,
                                reservation));
                    }
                }

                currentUsage -= quantity;
                // Sent inside the lock, unlike consume; postConsume still runs later on the pool.
                sendNotifications(currentUsage + quantity, currentUsage);
            }
        } else {
            throw new IllegalStateException(Msg
                    .getString("R2F")); //$NON-NLS-1$
        }

        return quantity;
    }

    void removeConstraint(Constraint constraint) {
        checkTerminate();
        checkIfNull(constraint);
        removeConstraintImpl(constraint);
    }

    private void removeConstraintImpl(Constraint constraint) {
        if (isPlatformManaged()) {
            if (constraint instanceof PlatformConstraint) {
                /* Platform constraint */
                platformImpl.removePlatformConstraint((PlatformConstraint) constraint);
            } else {
                // User-defined constraint
                synchronized (constraints) {
                    // Removing and disabling under one lock keeps a concurrent addConstraintImpl
                    // from adding between the emptiness check and the disable call.
                    constraints.remove(constraint);
                    if (constraints.isEmpty()) {
						/* No user constraints left */
                        platformImpl.disableUserConstraints();
                    }
                }
            }
        } else {
            constraints.remove(constraint);
        }
    }

    void removeConsumer(Object consumerObj) {
        checkTerminate();
        removeConsumerImpl(consumerObj);
    }

    private void removeConsumerImpl(Object consumerObj) {
        synchronized (this) {
            checkConsumerType(consumerObj);
            // A disposable resource with outstanding usage must be relinquished before a consumer
            // can be removed.
            if (resourceAttributes.isDisposable() && getUsage() > 0) {
                throw new IllegalStateException(Msg
                        .getString("R32")); //$NON-NLS-1$
            }

            if (isPlatformManaged()) {
                platformImpl.removeConsumer(consumerObj);
            } else if (consumerObj instanceof TenantContext) {
                TenantContext tc = (TenantContext) consumerObj;

				//TODO: no dependency on tenantbean
                if (resourceAttributes instanceof RunningThreadsResourceAttributes) {
                    TenantAccessFactory.getAccess().removeListener(tc,
                            RCMRunningThreadsTenantListener.getInstance());
                }
            }
        }
    }

    void removeNotification(Notification notification) {
        checkIfNull(notification);
        checkTerminate();
        removeNotificationImpl(notification);
    }

    private void removeNotificationImpl(Notification notification) {
        synchronized (notifications) {
            notifications.remove(notification);
            if (isPlatformManaged() && notifications.isEmpty()) {
                // Disable notification for the platform
                platformImpl.disableUserNotifications();
            }
        }
    }

    void setReservation(long newValue) {
        if (isPlatformManaged()) {
            throw new UnsupportedOperationException();
        }

        if (newValue < 0) {
            throw new IllegalArgumentException();
        }
        // Reservation applies only to reservable, non-platform resources; negative values are
        // rejected first.
        checkIfReservable();

        synchronized (this) {
            // A terminated domain may only lower its reservation; the tracker takes the new value
            // so collection later returns the right amount, and 0 drops the tracker since nothing
            // is left to return.
            if (terminated) {
                if (newValue > reservation) {
                    throw new IllegalStateException(Msg
                            .getString("R33"));
                }
				/* if reservation==0 on termination, tracker == null */
                if (null != tracker) {
                    if (0 == newValue) {
                        terminatedInternalDomainTrackers.get(
                                resourceAttributes).remove(tracker);
                        tracker = null;
                    } else {
                        tracker.setReservation(newValue);
                    }
                }
            }

            // occupied is what this domain already holds from the free total, so only the
            // difference to the new value moves. Example: reservation 20, usage 35, new value 50
            // takes 15; new value 30 takes nothing because usage already covers it.
            long occupied = Math.max(reservation, currentUsage);
            long additional = newValue - occupied;
            // Unbounded resources have no free total to take from or give back to.
            if (0 != additional && !resourceAttributes.isUnbounded()) {
                synchronized (resourceAttributes) {
                    checkQueue();

                    long totalRemain = totalFreeUsageOfBasicResources
                            .get(resourceAttributes);
                    // Fails before any change when the free total cannot cover the increase.
                    if (additional > totalRemain) {
                        throw new ResourceException(Msg
                                .getString("R34"));
                    }

                    if (additional > 0) {
                        decreaseTotalRemain(additional);
                    } else {
						/* reservation decreased; return the part above current usage */
                        if (reservation > currentUsage
                                && reservation > newValue) {
                            // Example: reservation 50, usage 10, new value 20 returns 30.
                            increaseTotalRemain(reservation - Math.max(newValue, currentUsage));
                        }
                    }
                }
            }
            reservation = newValue;
        }
    }

    /**
     * Terminates the domain. Terminated status can be checked via isTerminated().
     * The domain name can be reused only after termination.
     */
    void terminate() {
        synchronized (this) {
            if (terminated) {
				/* make idempotent */
                return;
            }

            if (isPlatformManaged()) {
                platformImpl.terminate();
            } else {
				// remove usage recorder because usage records are useless after termination
                usageRateRecorder = null;
            }

            // Must be set before the tracker is built; its constructor rejects a live domain.
            terminated = true;
			/* Synchronize to prevent concurrency among all domain based on the same resource attributes when updating total usage */
            synchronized (resourceAttributes) {
                // Freeing the name here lets a new domain with the same name be created for these
                // attributes.
                activeInternalDomains.get(resourceAttributes).remove(name);

                if (!isPlatformManaged()) {
					/* keep tracknig of terminated domains and their reservation */
                    if (currentUsage > 0) {
                        Long usageOfTerminatedDomains = totalUsageConsumedByTerminatedDomains
                                .get(resourceAttributes);
                        if (null == usageOfTerminatedDomains) {
                            totalUsageConsumedByTerminatedDomains.put(
                                    resourceAttributes, currentUsage);
                        } else {
                            totalUsageConsumedByTerminatedDomains.put(
                                    resourceAttributes, usageOfTerminatedDomains
                                    + currentUsage);
                        }
                    }

                    // The reservation stays deducted from the free total until the domain becomes
                    // phantom reachable and checkQueue returns it. The set also keeps the tracker
                    // strongly reachable, which a phantom reference needs in order to be enqueued.
                    if (reservation > 0) {
                        tracker = new TerminatedDomainTracker(this, getReferenceQueue());
                        // Whichever terminating domain creates the set first, all of them add to
                        // that same set.
                        terminatedInternalDomainTrackers
                                .putIfAbsent(resourceAttributes, Collections
                                .<TerminatedDomainTracker>newSetFromMap(
                                new ConcurrentHashMap<TerminatedDomainTracker, Boolean>()));
						/* CHM.KeySet doesn't support add */
                        terminatedInternalDomainTrackers.get(resourceAttributes)
                                .add(tracker);
                    }
                }
            }
        }
    }

    String getName() {
        return name;
    }

    ResourceAttributes getResourceAttributes() {
        return resourceAttributes;
    }

    /**
     * Sums live reservations and those of terminated domains not yet collected, without taking any
     * lock, so the total can be stale during concurrent updates.
     */
    long getTotalReservation() {
        checkIfReservable();
        assert (!isPlatformManaged());

        // The active map for these attributes always exists here: the constructor created it and
        // keys are never removed from activeInternalDomains.
        long total = 0;
		/* get total reservation of live domains */
        for (InternalResourceDomain internal : getActiveDomainsOfTheResource(resourceAttributes)) {
            total += internal.reservation;
        }

        if (terminatedInternalDomainTrackers.containsKey(resourceAttributes)) {
			/* get total reservation returning from terminated domains */
            for (TerminatedDomainTracker theTracker : terminatedInternalDomainTrackers
                    .get(resourceAttributes)) {
                total += theTracker.getReservation();
            }
        }

        return total;
    }

    long getReservation() {
        checkIfReservable();
        return reservation;
    }

    long getUsage() {
        if (isPlatformManaged()) {
            return platformImpl.getUsage();
        } else {
            return currentUsage;
        }
    }

    /**
     * Throws unless rate management is configured, for platform managed resources too.
     */
    long getUsageRate() {
        if (resourceAttributes
                .getRateManagementPeriod() <= 0) {
            throw new IllegalStateException(Msg.getString(
                    "R2E", resourceAttributes.getName())); //$NON-NLS-1$
        }

        if (isPlatformManaged()) {
            return platformImpl.getUsageRate();
        } else {
            if (terminated) {
				/* make sure usage rate record won't increase for Terminated domain */
                return 0;
            } else {
                assert (usageRateRecorder != null);
                return usageRateRecorder.getUsageRate();
            }
        }
    }

    /**
     * Includes usage recorded at termination, so the total does not drop when a domain ends.
     */
    long getTotalUsage() {
        long total = 0;
        for (InternalResourceDomain internal : getActiveDomainsOfTheResource(resourceAttributes)) {
            // Domain of the same resource but may belong to other resource domain
            total += internal.getUsage();
        }

        if (isPlatformManaged()) {
			// Obtain usage of terminated domains from the platform implementation
            total += PlatformResourceDomainImpl.getTotalUsageOfTerminatedDomains(
                    (PlatformResourceAttributes) resourceAttributes);
        } else {
            if (totalUsageConsumedByTerminatedDomains
                    .containsKey(resourceAttributes)) {
                total += totalUsageConsumedByTerminatedDomains
                        .get(resourceAttributes);
            }
        }
        return total;
    }

    /**
     * Terminated domains are no longer in the active map, so their past rate is not included.
     */
    long getTotalUsageRate() {
        long total = 0;
        for (InternalResourceDomain internal : getActiveDomainsOfTheResource(resourceAttributes)) {
            if (null != internal) {
                total += internal.getUsageRate();
            }
        }
        return total;
    }

    boolean isTerminated() {
        return terminated;
    }

    private void checkTerminate() {
        if (terminated) {
            throw new IllegalStateException(
                    Msg.getString("R36", name));
        }
    }

    private void checkIfNull(Object obj) {
        if (null == obj) {
            throw new NullPointerException();
        }
    }

    private void checkIfReservable() {
        if (!resourceAttributes.isReservable()) {
            throw new IllegalStateException(Msg
                    .getString("R2D", resourceAttributes.getName()));
        }
    }

    public ResourceDomain getResourceDomain() {
        return domain;
    }

	/**
	 * @return Return active domains of a resource type.
	 */
    private Collection<InternalResourceDomain> getActiveDomainsOfTheResource(
            ResourceAttributes attributes) {
        // Returns a live view of the map's values, or null when no domain of these attributes was
        // ever created.
        Map<String, InternalResourceDomain> domainMap = activeInternalDomains
                .get(attributes);

        if (null != domainMap) {
            return domainMap.values();
        } else {
            return null;
        }
    }

    // Increase totalRemain; caller holds the resourceAttributes lock
    private void increaseTotalRemain(long quantity) {
        // An entry must exist; unbounded resources have none, so no caller comes here for them.
        long totalRemain = totalFreeUsageOfBasicResources
                .get(resourceAttributes);
        totalRemain += quantity;
        totalFreeUsageOfBasicResources.put(resourceAttributes, totalRemain);
    }

    // Decrease totalRemain; caller holds the resourceAttributes lock
    private void decreaseTotalRemain(long quantity) {
        long totalRemain = totalFreeUsageOfBasicResources
                .get(resourceAttributes);
        totalRemain -= quantity;
        totalFreeUsageOfBasicResources.put(resourceAttributes, totalRemain);
    }

    private boolean isPlatformManaged() {
        return (resourceAttributes instanceof PlatformResourceAttributes);
    }

    /**
     * Caller holds the resourceAttributes lock. Every enqueued tracker adds its last reservation
     * back to the free total and is dropped from the terminated set.
     */
    private void checkQueue() {
        ReferenceQueue<InternalResourceDomain> referenceQueue = getReferenceQueue();
        TerminatedDomainTracker toRemove = null;
        while (null != (toRemove = (TerminatedDomainTracker) referenceQueue
                .poll())) {
            totalFreeUsageOfBasicResources.put(resourceAttributes,
                    totalFreeUsageOfBasicResources.get(resourceAttributes)
                            + toRemove.getReservation());
            terminatedInternalDomainTrackers.get(resourceAttributes).remove(
                    toRemove);
            toRemove.clear();
        }
    }

    // The queue of this domain's resource; caller holds the resourceAttributes lock
    private ReferenceQueue<InternalResourceDomain> getReferenceQueue() {
        if (null == referenceQueues.get(resourceAttributes)) {
            referenceQueues.putIfAbsent(resourceAttributes, new ReferenceQueue<InternalResourceDomain>());
        }
        return referenceQueues.get(resourceAttributes);
    }

    /**
     * A class to help make distinction of null consumer type and unset consumer type
     * while their runtime class values can not be differentiated
     */
    class Null {
    }
}
