// Stand-in for the host platform's enum of the same name.
package z9.obfuscation;

public enum NoObfuscateReason {
    REFLECTION
}
