package javax.rcm;

/**
 * Describes a resource whose consumption is managed through resource domains. Callers implement it
 * for their own resources; the built-in resources are found through ResourceAttributesFactory.
 */
public interface ResourceAttributes {
    String getName();

    boolean isReservable();

    /** An unbounded resource has no total quantity to share among its domains. */
    boolean isUnbounded();

    long getTotalQuantity();

    /** The period of the usage rate in nanoseconds; 0 or less when no usage rate is kept. */
    long getRateManagementPeriod();

    /** Every consumed quantity is rounded up to a multiple of the granularity. */
    long getGranularity();

    /** Only a disposable resource can be relinquished. */
    boolean isDisposable();
}
