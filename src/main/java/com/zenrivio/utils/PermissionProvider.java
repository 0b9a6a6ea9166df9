/*
 * Lets a component list the permissions it needs; PermissionUtil.hasAllPermissions checks them.
 */
package com.zenrivio.utils;

public interface PermissionProvider {
    String[] getRequiredPermissions();
}
