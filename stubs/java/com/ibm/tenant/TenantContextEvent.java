package com.ibm.tenant;

/**
 * Stand-in for the VM's tenant framework, which is not available here: the event its listeners
 * get.
 */
public class TenantContextEvent {
    private final TenantContext tenantContext;

    TenantContextEvent(TenantContext tenantContext) {
        this.tenantContext = tenantContext;
    }

    public TenantContext getTenantContext() {
        return tenantContext;
    }
}
