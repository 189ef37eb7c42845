/*
 * Exposes, through one eagerly created instance with a private constructor, native calls that
 * create and destroy virtual resource containers and, per container, switch usage-rate control,
 * user constraints and user notifications on or off, add or remove consumers, and read usage.
 */
package javax.rcm;

import com.ibm.rcm.resource.config.PlatformConstraint;

class PlatformResourceDomainHandler {
    private PlatformResourceDomainHandler() {
    } // Prohibit instantiation from outside

    private static PlatformResourceDomainHandler instance = new PlatformResourceDomainHandler();

    static PlatformResourceDomainHandler getInstance() {
        return instance;
    }

    /**
     * Takes a parent container handle and a name and returns a long, while each other native here
     * is keyed by a long rcID.
     */
    native long createVirtualResourceContainer(
            long parentResContainerHandle, String containerName);

    native int destroyVirtualResourceContainer(long rcID);

    native int enableUsageRateControl(long rcID,
                                      PlatformConstraint constraint);

    native int updateUsageRateControl(long rcID,
                                      PlatformConstraint constraint);

    native int disableUsageRateControl(long rcID);

    native int enableUserConstraints(long rcID, ResourceDomain domain);

    native int disableUserConstraints(long rcID);

    native int enableUserNotifications(long rcID, ResourceDomain domain);

    native int disableUserNotifications(long rcID);

    native int addConsumer(long rcID, Object consumer);

    native int removeConsumer(long rcID, Object consumer);

    /**
     * Both usage readers take a second long, resourceID, alongside rcID.
     */
    native long getUsage(long rcID, long resourceID);

    native long getUsageRate(long rcID, long resourceID);
}
