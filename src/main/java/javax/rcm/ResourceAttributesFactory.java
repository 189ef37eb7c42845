package javax.rcm;

import com.ibm.rcm.resource.CpuTimeResourceAttributes;
import com.ibm.rcm.resource.RunningThreadsResourceAttributes;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the built-in resources by name: running threads, and CPU time when the VM manages it.
 */
public class ResourceAttributesFactory {
    private static final Map<String, ResourceAttributes> instances = new HashMap<String, ResourceAttributes>();

    static {
        add(new RunningThreadsResourceAttributes());
        CpuTimeResourceAttributes cpu = new CpuTimeResourceAttributes();
        if (0 == PlatformResourceAttributesHandler.getInstance().registerManagedResource(cpu)) {
            add(cpu);
        }
    }

    private static void add(ResourceAttributes attributes) {
        instances.put(attributes.getName(), attributes);
    }

    /**
     * @return the built-in resource of that name, or null
     */
    public static ResourceAttributes getInstanceByName(String name) {
        return instances.get(name);
    }
}
