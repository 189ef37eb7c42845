package com.ibm.rcm.resolver;

/**
 * Holds the resolver that maps consumer objects to their javax.rcm.ResourceConsumer.
 */
public class ResourceConsumerResolverCenter {
    private static final ResourceConsumerResolver resolver = new ResourceConsumerResolver();

    public static ResourceConsumerResolver getResolver() {
        return resolver;
    }
}
