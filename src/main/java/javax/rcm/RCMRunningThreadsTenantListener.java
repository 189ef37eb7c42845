package javax.rcm;

import com.ibm.rcm.resolver.ResourceConsumerResolverCenter;
import com.ibm.rcm.resource.RunningThreadsResourceAttributes;
import com.ibm.tenant.TenantContextEvent;
import com.ibm.tenant.TenantContextListener;
import com.ibm.tenant.TenantException;

/**
 * Counts the threads attached to a tenant that is a consumer of a running-threads domain: each
 * attach consumes 1 from the domain, and is refused when nothing is granted.
 */
class RCMRunningThreadsTenantListener implements TenantContextListener {
    private static final RCMRunningThreadsTenantListener instance = new RCMRunningThreadsTenantListener();

    private RCMRunningThreadsTenantListener() {
    }

    static RCMRunningThreadsTenantListener getInstance() {
        return instance;
    }

    /**
     * @return the live running-threads domain of the event's tenant, or null
     */
    private static ResourceDomain getDomain(TenantContextEvent event) {
        return ResourceConsumerResolverCenter.getResolver()
                .resolveResourceConsumer(event.getTenantContext())
                .currentDomain(ResourceAttributesFactory.getInstanceByName(
                        RunningThreadsResourceAttributes.class.getName()));
    }

    public void tenantContextAboutToAttach(TenantContextEvent event, Thread thread)
            throws TenantException {
        ResourceDomain domain = getDomain(event);
        if (null != domain && 0 == domain.consume(1, false)) {
            throw new TenantException();
        }
    }

    public void tenantContextAttached(TenantContextEvent event) {
    }

    public void tenantContextAttachAborted(TenantContextEvent event, Thread thread) {
        relinquish(event);
    }

    public void tenantContextDetached(TenantContextEvent event) {
        relinquish(event);
    }

    private void relinquish(TenantContextEvent event) {
        ResourceDomain domain = getDomain(event);
        if (null != domain) {
            domain.relinquish(1);
        }
    }
}
