package com.ibm.rcm.resolver;

import com.ibm.tenant.TenantContext;

import javax.rcm.ResourceConsumer;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Maps threads and tenants to their ResourceConsumer, holding them weakly.
 */
public class ResourceConsumerResolver {
    /** In this order, which InternalResourceDomain.setConsumerType relies on. */
    private static final Class<?>[] consumerTypes = {Thread.class, TenantContext.class};
    private final Map<Object, ResourceConsumer> consumers = new WeakHashMap<Object, ResourceConsumer>();

    ResourceConsumerResolver() {
    }

    public Class<?>[] getConsumerTypes() {
        return consumerTypes.clone();
    }

    public boolean isConsumerTypeSupported(Object consumerObj) {
        for (Class<?> type : consumerTypes) {
            if (type.isInstance(consumerObj)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the same consumer for the same object
     */
    public synchronized ResourceConsumer resolveResourceConsumer(Object consumerObj) {
        ResourceConsumer consumer = consumers.get(consumerObj);
        if (null == consumer) {
            consumer = new ResourceConsumer();
            consumers.put(consumerObj, consumer);
        }
        return consumer;
    }

    /**
     * @return the consumer of the tenant the current thread is attached to, else of the thread
     */
    public ResourceConsumer resolveCurrentResourceConsumer() {
        TenantContext tenant = TenantContext.current();
        return resolveResourceConsumer((null != tenant) ? tenant : Thread.currentThread());
    }
}
