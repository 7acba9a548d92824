/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.activation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A dictionary the bundle uses.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Dictionary {
  String name();
}
