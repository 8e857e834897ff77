// Stand-in for the host platform's annotation of the same name: marks what the host's obfuscator must keep.
package z9.obfuscation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface NoObfuscate {
    NoObfuscateReason reason();
}
