// Stand-in for the host platform's exception of the same name: a device action's request was malformed.
package z9.drivers;

public class DevActionBadRequestException extends Exception {
    public DevActionBadRequestException(String message) {
        super(message);
    }
}
