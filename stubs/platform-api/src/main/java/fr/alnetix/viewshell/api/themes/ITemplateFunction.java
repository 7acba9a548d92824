/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.themes;

import java.util.List;

/**
 * A function callable from templates.
 */
public interface ITemplateFunction {
  String getName(String templateSystemName);

  Object execute(List<?> arguments);
}
