// Stand-in for the host platform's enum of the same name.
package z9.om.cred.priv;

public enum PrivType {
    DOOR,
    ELEVATOR
}
