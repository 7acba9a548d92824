/* Stand-in for the platform API (fr.alnetix.viewshell), which cannot be had: only what the project uses. */
package fr.alnetix.viewshell.api.themes;

import java.io.IOException;
import java.io.Writer;

/**
 * A template.
 */
public interface ITemplateFile {
  String getName();

  ITemplatePackage getPackage();

  ITemplateData createDataContext();

  /** Renders; the writer is left open. */
  void merge(ITemplateData data, Writer out) throws IOException;
}
