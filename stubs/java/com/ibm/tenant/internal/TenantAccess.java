package com.ibm.tenant.internal;

import com.ibm.tenant.TenantContext;
import com.ibm.tenant.TenantContextListener;
import com.ibm.tenant.TenantGlobalListener;

import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the VM's tenant framework, which is not available here: the VM's own access to
 * tenants.
 */
public class TenantAccess {
    TenantAccess() {
    }

    /**
     * The threads of the factory belong to no tenant.
     */
    public ThreadFactory getRootWrappedThreadFactory(ThreadFactory factory) {
        return factory;
    }

    public void primitiveRun(TenantContext tenant, Runnable task) {
        tenant.primitiveRun(task);
    }

    public void addListener(TenantContext tenant, TenantContextListener listener) {
        tenant.listeners.add(listener);
    }

    public void removeListener(TenantContext tenant, TenantContextListener listener) {
        tenant.listeners.remove(listener);
    }

    public void addGlobalListener(TenantGlobalListener listener) {
        TenantContext.globalListeners.add(listener);
    }

    public void signalAttachedThreads(Runnable signal) {
        TenantContext.signalAttachedThreads(signal);
    }
}
