package com.ibm.tenant;

/**
 * Stand-in for the VM's tenant framework, which is not available here: a listener to the threads
 * that attach to and detach from one tenant.
 */
public interface TenantContextListener {
    void tenantContextAboutToAttach(TenantContextEvent event, Thread thread) throws TenantException;

    void tenantContextAttached(TenantContextEvent event);

    void tenantContextAttachAborted(TenantContextEvent event, Thread thread);

    void tenantContextDetached(TenantContextEvent event);
}
