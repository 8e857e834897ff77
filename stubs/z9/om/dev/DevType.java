// Stand-in for the host platform's enum of the same name.
package z9.om.dev;

public enum DevType {
    DOOR,
    CRED_READER,
    CONTROLLED_AREA,
    CONTROLLER
}
