// Stand-in for the host platform's enum of the same name; no value is used here.
package z9.om.cred.bio;

public enum BioFormat {
}
