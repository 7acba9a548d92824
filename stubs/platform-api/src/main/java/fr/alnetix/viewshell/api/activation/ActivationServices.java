/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.activation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares, on a bundle's package, its service activator and the services it requires and
 * provides.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PACKAGE)
public @interface ActivationServices {
  Class<? extends IServiceActivator> serviceActivator();

  /** {@code @Configuration} when the bundle gets an IConfigStore; empty otherwise. */
  Configuration[] configuration() default {};

  RequireService[] require() default {};

  ProvideService[] provide() default {};

  Dictionary[] dictionary() default {};
}
