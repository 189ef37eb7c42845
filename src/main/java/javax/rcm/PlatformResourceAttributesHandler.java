/*
 * Offers one eagerly created instance, reached through getInstance, whose single native method
 * registers a platform resource's attributes and returns an int.
 */
package javax.rcm;

import com.ibm.rcm.resource.PlatformResourceAttributes;

class PlatformResourceAttributesHandler {
    private static PlatformResourceAttributesHandler instance = new PlatformResourceAttributesHandler();

    private PlatformResourceAttributesHandler() {
    }

    static PlatformResourceAttributesHandler getInstance() {
        return instance;
    }

    native int registerManagedResource(PlatformResourceAttributes attributes);
}
