// Stand-in for the host platform's class of the same name: the daemon's shared state, which nothing here reads.
package z9.daemon;

public class Z9DaemonGlobals {
}
