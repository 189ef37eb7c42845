package javax.rcm;

/**
 * Asked before a quantity is granted in a resource domain.
 */
public interface Constraint {
    /**
     * @return the usage this constraint permits, between current and proposed; less than current
     *         permits nothing more
     */
    long preConsume(ResourceDomain domain, long current, long proposed);
}
