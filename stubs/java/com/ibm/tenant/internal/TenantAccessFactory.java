package com.ibm.tenant.internal;

/**
 * Stand-in for the VM's tenant framework, which is not available here.
 */
public class TenantAccessFactory {
    private static final TenantAccess access = new TenantAccess();

    public static TenantAccess getAccess() {
        return access;
    }
}
