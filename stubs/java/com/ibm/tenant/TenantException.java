package com.ibm.tenant;

/**
 * Stand-in for the VM's tenant framework, which is not available here: a refused tenant
 * operation.
 */
public class TenantException extends Exception {
}
