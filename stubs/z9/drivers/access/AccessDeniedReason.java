// Stand-in for the host platform's enum of the same name.
package z9.drivers.access;

public enum AccessDeniedReason {
    CONTROLLED_AREA_DISABLED,
    DOOR_MODE_EMERGENCY_STATIC_LOCKED,
    DOOR_MODE_STATIC_LOCKED,
    DOOR_MODE_DOESNT_ALLOW_CARD,
    DOOR_MODE_BLOCKED,
    DOOR_PRIVACY,
    STORAGE_LOCKER_OCCUPIED,
    NO_MATCHING_PRIV_BINDING
}
