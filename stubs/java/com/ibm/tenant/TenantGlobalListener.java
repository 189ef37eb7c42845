package com.ibm.tenant;

/**
 * Stand-in for the VM's tenant framework, which is not available here: a listener to the creation
 * of every tenant's globals, on its first attach.
 */
public interface TenantGlobalListener {
    void tenantGlobalCreated(TenantContextEvent event) throws TenantException;
}
