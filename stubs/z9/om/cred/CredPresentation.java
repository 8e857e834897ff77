// Stand-in for the host platform's class of the same name, which nothing here reads.
package z9.om.cred;

public class CredPresentation {
}
