/* Stand-in for the platform (fr.alnetix.viewshell), which cannot be had. */
package fr.alnetix.viewshell.activation;

import fr.alnetix.viewshell.api.activation.IRankedService;

/**
 * One element of IServiceContext.getRankedServices.
 *
 * @param <T> the service type
 */
final class RankedService<T> implements IRankedService<T> {
  private final T service;

  RankedService(T service) {
    this.service = service;
  }

  @Override
  public T getService() {
    return service;
  }
}
