/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.activation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks that the bundle gets an IConfigStore.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Configuration {
}
