package javax.rcm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The resource domains of one consumer (a thread or a tenant), one for each resource. Made by
 * com.ibm.rcm.resolver.ResourceConsumerResolver.
 */
public class ResourceConsumer {
    private final Map<ResourceAttributes, ResourceDomain> domains = new ConcurrentHashMap<ResourceAttributes, ResourceDomain>();

    public ResourceConsumer() {
    }

    /**
     * @return the live domain of the resource that this consumer was added to, or null
     */
    public ResourceDomain currentDomain(ResourceAttributes attributes) {
        ResourceDomain domain = domains.get(attributes);
        return (null == domain || domain.isTerminated()) ? null : domain;
    }

    void bind(ResourceDomain domain) {
        domains.put(domain.getResourceAttributes(), domain);
    }

    void unbind(ResourceDomain domain) {
        domains.remove(domain.getResourceAttributes(), domain);
    }
}
