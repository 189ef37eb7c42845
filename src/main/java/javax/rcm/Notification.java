package javax.rcm;

/**
 * Told, asynchronously, after the usage of a resource domain was changed.
 */
public interface Notification {
    void postConsume(ResourceDomain domain, long previous, long current);
}
