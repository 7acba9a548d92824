/* Stand-in for the platform host, which cannot be had: the "ftl" template system (FreeMarker). */
package fr.alnetix.viewshell.host;

import fr.alnetix.viewshell.api.themes.ITemplateData;
import fr.alnetix.viewshell.api.themes.ITemplateFile;
import fr.alnetix.viewshell.api.themes.ITemplateFunction;
import fr.alnetix.viewshell.api.themes.ITemplateHash;
import fr.alnetix.viewshell.api.themes.ITemplatePackage;
import fr.alnetix.viewshell.api.themes.ITemplateSystem;

import freemarker.cache.FileTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.utility.DeepUnwrap;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * FreeMarker over the theme folder: template "home.ftl" of package "relocation" is the file
 * /ftl/relocation/home.ftl of the theme. Every registered ITemplateFunction is callable in
 * templates under its getName("ftl"), with unwrapped arguments.
 */
final class TemplateSystem implements ITemplateSystem {
  static final String NAME = "ftl";

  private final ThemeService theme;
  private final Supplier<List<ITemplateFunction>> functions;
  private final Map<String, TemplatePackage> packages = new ConcurrentHashMap<>();
  private Configuration configuration;

  /** @param functions the registered template functions, highest ranking first */
  TemplateSystem(ThemeService theme, Supplier<List<ITemplateFunction>> functions) {
    this.theme = theme;
    this.functions = functions;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public ITemplatePackage getTemplatePackage(String name) {
    return packages.computeIfAbsent(name, TemplatePackage::new);
  }

  /** Created when first needed: FreeMarker's loader wants the folder to exist. */
  private synchronized Configuration getConfiguration() throws IOException {
    if (configuration == null) {
      Configuration cfg = new Configuration(Configuration.VERSION_2_3_33);
      cfg.setTemplateLoader(new FileTemplateLoader(theme.getRoot().resolve(NAME).toFile()));
      cfg.setDefaultEncoding("UTF-8");
      cfg.setOutputEncoding("UTF-8");
      cfg.setLocalizedLookup(false);
      cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
      cfg.setLogTemplateExceptions(false);
      cfg.setWrapUncheckedExceptions(true);
      configuration = cfg;
    }
    return configuration;
  }

  private final class TemplatePackage implements ITemplatePackage {
    private final String name;

    TemplatePackage(String name) {
      this.name = name;
    }

    @Override
    public String getPackageName() {
      return name;
    }

    @Override
    public ITemplateSystem getSystem() {
      return TemplateSystem.this;
    }

    /** Null when the file is missing. */
    @Override
    public ITemplateFile getTemplate(String file) {
      Path path = theme.resolve('/' + NAME + '/' + name + '/' + file);
      return path != null && Files.isRegularFile(path) ? new TemplateFile(this, file) : null;
    }
  }

  private final class TemplateFile implements ITemplateFile {
    private final TemplatePackage pkg;
    private final String name;

    TemplateFile(TemplatePackage pkg, String name) {
      this.pkg = pkg;
      this.name = name;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public ITemplatePackage getPackage() {
      return pkg;
    }

    @Override
    public ITemplateData createDataContext() {
      return new TemplateData();
    }

    /** Renders; the writer is left open. */
    @Override
    public void merge(ITemplateData data, Writer out) throws IOException {
      Template template = getConfiguration().getTemplate(pkg.getPackageName() + '/' + name);
      Map<String, Object> model = new HashMap<>();
      for (ITemplateFunction function : functions.get()) {
        model.putIfAbsent(function.getName(NAME), new Function(function));
      }
      model.putAll(((TemplateData) data).values);
      try {
        template.process(model, out);
      } catch (TemplateException e) {
        throw new IOException("Template " + pkg.getPackageName() + '/' + name + ": " + e.getMessage(), e);
      }
    }
  }

  /** A data model: a map, nested hashes being maps too. */
  private static final class TemplateData implements ITemplateData {
    final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public void put(String key, Object value) {
      values.put(key, value);
    }

    @Override
    public <K, V> ITemplateHash<K, V> createHash(String key) {
      Map<K, V> map = new LinkedHashMap<>();
      values.put(key, map);
      return map::put;
    }
  }

  /** A template function as a FreeMarker method. */
  private static final class Function implements TemplateMethodModelEx {
    private final ITemplateFunction function;

    Function(ITemplateFunction function) {
      this.function = function;
    }

    @Override
    public Object exec(@SuppressWarnings("rawtypes") List arguments) throws TemplateModelException {
      List<Object> args = new ArrayList<>(arguments.size());
      for (Object a : arguments) {
        args.add(a == null ? null : DeepUnwrap.unwrap((TemplateModel) a));
      }
      return function.execute(args);
    }
  }
}
