// Stand-in for the host platform's class of the same name.
package z9.om.dev;

public class AliroReaderGroupConfig {
    public String aliroIdentifier;
}
