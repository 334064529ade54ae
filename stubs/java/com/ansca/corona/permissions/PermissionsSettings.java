package com.ansca.corona.permissions;

/**
 * Stand-in for the runtime's settings of a permission request.
 */
public class PermissionsSettings {
    private final String permissionName;
    private boolean serviced;

    public PermissionsSettings(String permissionName) {
        this.permissionName = permissionName;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public void markAsServiced() {
        serviced = true;
    }
}
