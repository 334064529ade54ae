package com.ansca.corona.permissions;

/**
 * Stand-in for the runtime's permission states: MISSING when the app's manifest does not request
 * the permission.
 */
public enum PermissionState {
    GRANTED, DENIED, MISSING
}
