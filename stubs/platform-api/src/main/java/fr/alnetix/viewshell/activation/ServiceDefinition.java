/* Stand-in for the platform (fr.alnetix.viewshell), which cannot be had. */
package fr.alnetix.viewshell.activation;

import fr.alnetix.viewshell.api.activation.IServiceDefinition;

import java.util.LinkedHashMap;
import java.util.Map;

import org.osgi.framework.Constants;

/**
 * A service type plus properties: the filter of a lookup, or extra properties of a registration.
 *
 * @param <T> the service type
 */
final class ServiceDefinition<T> implements IServiceDefinition<T> {
  private final Class<T> type;
  private final Map<String, String> properties = new LinkedHashMap<>();

  ServiceDefinition(Class<T> type) {
    this.type = type;
  }

  @Override
  public ServiceDefinition<T> with(String key, String value) {
    properties.put(key, value);
    return this;
  }

  Class<T> getType() {
    return type;
  }

  Map<String, String> getProperties() {
    return properties;
  }

  /** {@code (&(objectClass=type)(key=value)...)}. */
  String toFilter() {
    StringBuilder filter = new StringBuilder("(&(").append(Constants.OBJECTCLASS).append('=')
        .append(escape(type.getName())).append(')');
    for (Map.Entry<String, String> property : properties.entrySet()) {
      filter.append('(').append(escape(property.getKey())).append('=')
          .append(escape(property.getValue())).append(')');
    }
    return filter.append(')').toString();
  }

  private static String escape(String text) {
    return text.replaceAll("([\\\\*()])", "\\\\$1");
  }

  @Override
  public String toString() {
    return toFilter();
  }
}
