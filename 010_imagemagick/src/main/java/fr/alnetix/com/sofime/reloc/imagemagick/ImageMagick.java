package fr.alnetix.com.sofime.reloc.imagemagick;

import fr.alnetix.com.sofime.reloc.api.CommonIO;
import fr.alnetix.com.sofime.reloc.api.image.IConversion;
import fr.alnetix.com.sofime.reloc.api.image.IExifInfo;
import fr.alnetix.com.sofime.reloc.api.image.IImageProcessor;
import fr.alnetix.com.sofime.reloc.api.image.ISize;
import fr.alnetix.viewshell.api.Event;
import fr.alnetix.viewshell.api.activation.IServiceContext;
import fr.alnetix.viewshell.api.config.IConfigService;
import fr.alnetix.viewshell.api.config.IConfigStore;
import fr.alnetix.viewshell.api.config.IConfigStoreEventContext;
import fr.alnetix.viewshell.api.fs.IMediaType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;

/**
 * Capacité de traitement d'image via {@code ImageMagick}.
 */
public final class ImageMagick implements IImageProcessor {
	
	/** Clef de préférence sous laquelle est enregistré le
	 * chemin d'accès aux commandes. */
	static final String KEY_IMAGEMAGICK_PATH= "imagemagick.path";
	
	/** Nom du fichier "convert" à utiliser théoriquement avec
	 * la version de l'OS courante. */
	static String CMD_CONVERT;
	
	/** Nom du fichier "identify" à utiliser théoriquement avec
	 * la version de l'OS courante. */
	static String CMD_IDENTIFY;
	
	static { // Noms des commandes operating system-specific
		// identify() resolves both of these names against the command directory, and it accepts a
		// directory only if both files are executable.
		if (CommonIO.isWindowsFS()) {
			CMD_CONVERT= "convert.exe";
			CMD_IDENTIFY= "identify.exe";
		} else {
			CMD_CONVERT= "convert";
			CMD_IDENTIFY= "identify";
		}
	}
	
	/** Extensions de fichier traitées comme des documents
	 * (et non comme des images). */
	static final List<String> DOCUMENT_EXTENSIONS= Collections.singletonList("pdf");
	
	/** Seules les extensions de fichier listées là donnent
	 * lieu à une tentative de génération de miniature. */
	private static final List<String> THUMB_EXTENSIONS;
	
	static {
		// Image extensions come first, then document extensions. The list is read-only, so the
		// names accepted by isThumbType cannot change at run time.
		final List<String> thumbExtensions= new ArrayList<String>();
		thumbExtensions.addAll(IMAGE_EXTENSIONS);
		thumbExtensions.addAll(DOCUMENT_EXTENSIONS);
		THUMB_EXTENSIONS= Collections.unmodifiableList(thumbExtensions);
	}
	
	// 1ère ligne de sortie de la commande "identify -version".
	private static final Pattern IDENTIFY_PATTERN= Pattern.compile("^Version: (ImageMagick .++)$");
	
	/** Répertoire de travail. */
	private Path _workingDir;
	
	/** Localisation des commandes de traitement d'image. */
	private Path _commandDir;
	
	/** Service de configuration (types MIME, journal, répertoire d'accueil). */
	private final IConfigService _configService;
	
	/** Objet de gestion des préférences éditables. */
	private final IConfigStore _options;
	
	/** Type MIME par défaut "application/octet-stream" rappelé par commodité. */
	private final IMediaType _binaryMediaType;
	
	/**
	 * @param context Contexte du service.
	 */
	ImageMagick(final IServiceContext context) {
		final BundleContext bundleContext= context.getBundleContext();
		// BundleContext.getDataFile returns null when the framework has no file system support,
		// and toPath would then fail here.
		_workingDir= bundleContext.getDataFile("").toPath();
		// Starting from null means that if the preference yields nothing, updateOptions falls back
		// to searching the usual locations.
		_commandDir= null;
		_configService= (IConfigService) context.getService(IConfigService.class);
		_binaryMediaType= _configService.getMediaType("application/octet-stream");
		_options= context.getConfigStore();
		// Auto-store is on so that the path written by updateOptions is persisted without an
		// explicit save.
		_options.setAutoStoreEnabled(true);
		
		// Rassemblement d'infos sur les executables.
		updateOptions(null);
		
		// On veut entendre quand les préférences sont changées.
		context.setConfigStoreEventListener(this::updateOptions);
		
		final Logger log= getLogger();
		log.info("Working directory for image processing: {}", _workingDir); //$NON-NLS-1$
	}
	
	/**
	 * Met à jour les préférences et rapporte à log.
	 * 
	 * @param event Événement relié aux préférences modifiées.
	 */
	private synchronized void updateOptions(final Event<IConfigStoreEventContext> event) {
		final Logger log= getLogger();
		// Tentative de localisation des commandes selon les préférences.
		final String crfgCommandDir= _options.getString(KEY_IMAGEMAGICK_PATH);
		// A missing or empty preference goes straight to the search below.
		if (crfgCommandDir != null && !crfgCommandDir.isEmpty()) {
			try {
				// This path is kept even when the directory or version check fails, which stops
				// the search below from running. After an InvalidPathException, _commandDir keeps
				// the value it held before.
				_commandDir= Paths.get(crfgCommandDir);
				if (Files.isDirectory(_commandDir)) {
					final String identified= identify(_commandDir);
					if (identified != null) {
						log.info("Using {} for image processing.", identified); //$NON-NLS-1$
					} else {
						log.warn("Currently-configured ImageMagick path does not seem to refer to a supported version: {}", _commandDir); //$NON-NLS-1$
					}
				} else {
					log.warn("Currently-configured ImageMagick path is not a directory: {}", _commandDir); //$NON-NLS-1$
				}
			} catch (final InvalidPathException e) {
				log.warn("Currently-configured ImageMagick path is invalid: {}", crfgCommandDir); //$NON-NLS-1$
			}
		}
		
		if (_commandDir == null) {
			// On fait une recherche des commandes.
			log.info("Trying to locate the ImageMagick command directory (seeking \"identify\" and \"convert\" commands in common locations)..."); //$NON-NLS-1$
			_commandDir= CommonIO.isWindowsFS() ? locateCommandDirWindows( ) : locateCommandDirUnix( );
		}
		
		if (_commandDir != null) {
			// A relative preference is made absolute against the process working directory before
			// it is stored.
			if (!_commandDir.isAbsolute()) {
				_commandDir= _commandDir.toAbsolutePath( );
			}
			// The preference is written only when its text differs. That covers a first discovery
			// (crfgCommandDir is null) and a relative path that was just made absolute.
			if (!_commandDir.toString().equals(crfgCommandDir)) {
				// Mémorisation du chemin retenu dans les préférences.
				_options.setString(KEY_IMAGEMAGICK_PATH, _commandDir.toString( ));
			}
		}
	}
	
	/**
	 * @return L'instance de loggeur courante.
	 */
	Logger getLogger() {
		return _configService.getUserLogger( );
	}
	
	/**
	 * @return Le répertoire de travail pour ImageMagick.
	 */
	Path getWorkingDirectory() {
		return _workingDir;
	}
	
	/**
	 * Indique si cette thumb nameOrExtension est prise en charge.
	 * 
	 * @param nameOrExtension Nom de fichier ou extension tel que
	 * "{@code pdf}".
	 * @return {@code true} si prise en charge.
	 */
	@Override
	public boolean isThumbType(final String nameOrExtension) {
		if (nameOrExtension == null || nameOrExtension.isEmpty()) {
			return false;
		}
		// The index must be above 0, so ".pdf" is compared whole, dot included, and does not match
		// "pdf". Matching is case-sensitive.
		if (nameOrExtension.indexOf('.') > 0) {
			// Explicitement un nom de fichier.
			return THUMB_EXTENSIONS.contains(CommonIO.extensionOf(nameOrExtension));
		}
		return THUMB_EXTENSIONS.contains(nameOrExtension);
	}
	
	/**
	 * Tâche de conversion d'image ou PDF en JPEG.
	 * 
	 * @param format Format de vignette à produire.
	 * @param name Nom d'origine du fichier original à convertir en
	 * vignette; cela sert en effet à détecter les PDF.
	 * @param data Contenu du fichier original à convertir en vignette.
	 * @return Tâche de conversion.
	 */
	@Override
	public IConversion thumb(final ThumbFormat format, final String name, final InputStream data) throws IOException {
		Objects.requireNonNull(format, "format"); //$NON-NLS-1$
		// Only the file name decides document handling; the data itself is never inspected.
		final boolean isDocumentConversion= DOCUMENT_EXTENSIONS.contains(CommonIO.extensionOf(name));
		return new Conversion(this, name, "jpg", data) { //$NON-NLS-1$
			@Override
			protected List<String> conversionArguments() {
				final ArrayList<String> args= new ArrayList<String>( );
				// Only images get -auto-orient, and it comes before -strip so the orientation is
				// applied before metadata is removed.
				if (!isDocumentConversion) {
					args.add("-auto-orient"); //$NON-NLS-1$
				}
				args.add("-background"); //$NON-NLS-1$
				// Documents are flattened onto white. Images keep a light grey background and have
				// their metadata stripped.
				if (isDocumentConversion) {
					args.add("white"); //$NON-NLS-1$
					args.add("-flatten"); //$NON-NLS-1$
				} else {
					args.add("#f8f8f8"); //$NON-NLS-1$
					args.add("-strip"); //$NON-NLS-1$
				}
				// -thumbnail fits the image inside the size, then -extent pads it, centred, to
				// exactly that size, so every thumbnail of a format has the same dimensions.
				args.addAll(Arrays.asList(
					"-thumbnail", format.toSize( ), //$NON-NLS-1$
					"-gravity", "center", "-extent", format.toSize( ), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					"-interlace", "plane", "-quality", "50"//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					));
				return args; 
			}
		};
	}
	
	/**
	 * Regexp matchant la chaîne
	 * <pre>^([0-9]++) ([0-9]++)$</pre>
	 */
	private static final Pattern IDENTIFY_SIZE_OUTPUT_PATTERN= Pattern.compile( "^([0-9]++) ([0-9]++)$" ); //$NON-NLS-1$
	
	/**
	 * @param imageFile Fichier image.
	 * @return Informations de taille.
	 * @throws IOException La commande a échoué.
	 */
	@Override
	public ISize getImageSize(final Path imageFile) throws IOException {
		final Identification identification= new Identification(this, imageFile);
		// "%w %h" prints for example "640 480", which gives a width of 640 and a height of 480.
		// Only the first output line is parsed.
		final List<String> linesOfOutput= identification.identify("%w %h"); //$NON-NLS-1$
		if (linesOfOutput.isEmpty( )) {
			throw new IOException( "no command output" ); //$NON-NLS-1$
		}
		final String output= linesOfOutput.get(0);
		final Matcher matcher= IDENTIFY_SIZE_OUTPUT_PATTERN.matcher(output);
		if (!matcher.matches( )) {
			throw new IOException( "cannot parse command output: " + output ); //$NON-NLS-1$
		}
		// The groups contain digits only, but a value above Integer.MAX_VALUE throws
		// NumberFormatException rather than IOException.
		return new Size(Integer.parseInt(matcher.group(1), 10), Integer.parseInt(matcher.group(2), 10));
	}
	
	/**
	 * @param imageFile Fichier image.
	 * @return Informations EXIF.
	 * @throws IOException La commande a échoué.
	 */
	@Override
	public IExifInfo getImageExifInfo(final Path imageFile) throws IOException {
		final Identification identification= new Identification(this, imageFile);
		final List<String> linesOfOutput= identification.identify("%[EXIF:*]"); //$NON-NLS-1$
		return new ExifInfo(linesOfOutput);
	}
	
	/**
	 * Fourni le service de mapping de type MIME.
	 * 
	 * @param mediaType Type MIME à rechercher.
	 * @return Descripteur de type MIME.
	 */
	public IMediaType getMediaType(final String mediaType) {
		// Any lookup failure falls back to application/octet-stream, so callers always get a
		// descriptor.
		try {
			return _configService.getMediaType(mediaType);
		} catch (final Exception e) {
			// Type de fichier générique lorsque le type exact
			// ne peut pas être déterminé.
			return _binaryMediaType;
		}
	}
	
	/**
	 * @param fileName Nom de fichier.
	 * @return Type MIME pour ce fichier;
	 * jamais aucun ({@code null}).
	 */
	IMediaType getMediaTypeForFile(final String fileName) {
		try {
			return _configService.getMediaTypeForFile(fileName);
		} catch (final Exception e) {
			return _binaryMediaType;
		}
	}
	
	/**
	 * @param path Fichier.
	 * @return Chemin d'accès relatif au répertoire d'accueil
	 * de la configuration.
	 */
	Path relativize(final Path path) {
		// Path.relativize throws IllegalArgumentException when the two paths cannot be related,
		// for example when one is absolute and the other relative.
		return Paths.get(_configService.getHomePath( )).relativize(path);
	}
	
	/**
	 * Localise le répertoire contenant ces commandes
	 * parmi les dossiers "ImageMagick-*" de %ProgramFiles%.
	 * <p>
	 * En présence de plusieurs versions, le premier
	 * chemin dans l'ordre de tri est retenu.
	 * 
	 * @return Chemin d'accès si trouvé; sinon {@code null}.
	 */
	private Path locateCommandDirWindows() {
		final Logger log= getLogger( );
		final String ENV_PROGRAM_FILES= "ProgramFiles"; //$NON-NLS-1$
		final String programFiles= System.getenv(ENV_PROGRAM_FILES);
		if (programFiles == null || programFiles.isEmpty( )) {
			log.warn("Cannot resolve environment variable %{}%.", ENV_PROGRAM_FILES); //$NON-NLS-1$
			return null;
		}
		final ArrayList<Path> candidates= new ArrayList<Path>(8);
		try (DirectoryStream<Path> stream= Files.newDirectoryStream(Paths.get(programFiles))) {
			final Pattern directoryNamePattern= Pattern.compile("^(ImageMagick)-(.++)$", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
			for (final Path path : stream) {
				final String name= path.getFileName( ).toString( );
				if (directoryNamePattern.matcher(name).matches( )) {
					log.debug("Verifying {}", name); //$NON-NLS-1$
					final String identified= identify(path);
					if (identified != null) {
						log.info("Found {}", identified); //$NON-NLS-1$
						candidates.add(path);
					} else {
						log.debug("Rejecting {}", name); //$NON-NLS-1$
					}
				}
			}
		} catch (IOException|AssertionError|RuntimeException e) {
			log.error("Failed to scan {}", programFiles, e); //$NON-NLS-1$
		}
		switch (candidates.size( )) {
		case 0: return null;
		case 1: return candidates.get(0);
		default:
			// Path order compares text, not version numbers, so "ImageMagick-7.0.10" sorts before
			// "ImageMagick-7.0.9". The directory picked is the first in that order, not
			// necessarily the newest.
			candidates.sort(Path::compareTo);
			return candidates.get(0);
		}
	}
	
	/**
	 * Localise le répertoire contenant ces commandes.
	 * <p>
	 * Les commandes sont cherchées dans {@code /usr/bin}
	 * puis dans {@code /opt/local/bin}.
	 * 
	 * @return Chemin d'accès si trouvé; sinon {@code null}.
	 */
	private Path locateCommandDirUnix() {
		final Logger log= getLogger( );
		// The order is a priority: the first directory whose identify answers wins.
		final String[] paths= new String[] { "/usr/bin", "/opt/local/bin" }; //$NON-NLS-1$ //$NON-NLS-2$
		for (final String dir : paths) {
			final Path commandDir= Paths.get(dir);
			final String identified= identify(commandDir);
			if (identified != null) {
				log.info("Found {}", identified); //$NON-NLS-1$
				return commandDir;
			}
		}
		return null;
	}
	
	/**
	 * Détermine si les commandes {@code convert}
	 * et {@code identify} sont installées sous
	 * ce répertoire et, le cas échéant, obtient
	 * et rapporte le nom de l'application.
	 * 
	 * @param commandPath Le chemin d'accès au répertoire
	 * contenant les commandes ImageMagick.
	 * @return Le nom de l'application si les commandes
	 * sont disponibles sous {@code commandPath};
	 * sinon {@code null}.
	 */
	private String identify(final Path commandPath) {
		final Logger log= getLogger( );
		if (!Files.isDirectory(commandPath)) {
			return null;
		}
		final Path convertPath= commandPath.resolve(CMD_CONVERT);
		final Path identifyPath= commandPath.resolve(CMD_IDENTIFY);
		if (!Files.isExecutable(convertPath) || !Files.isExecutable(identifyPath)) {
			return null;
		}
		final ProcessBuilder builder= new ProcessBuilder(identifyPath.toString( ), "-version").directory(commandPath.toFile( ));
		try {
			final Process process= builder.start( );
			List<String> lines;
			try {
				// All output is read before waiting. The wait is capped at one second and its
				// result is ignored.
				lines= IOUtils.readLines(process.getInputStream( ));
			} finally {
				process.waitFor(1L, TimeUnit.SECONDS);
			}
			if (lines == null || lines.isEmpty( )) {
				return null;
			}
			// Only the first line is checked. "Version: ImageMagick <details> http…" yields
			// "ImageMagick <details>" once the link part is cut below.
			final Matcher matcher= IDENTIFY_PATTERN.matcher(lines.get(0));
			if (!matcher.matches( )) {
				return null;
			}
			String id= matcher.group(1);
			final int httpAt= id.lastIndexOf(" http"); //$NON-NLS-1$
			if (httpAt > 0) {
				id= id.substring(0, httpAt);
			}
			return id;
		} catch (IOException | InterruptedException e) {
			log.warn("Command failed: {} -version: {}", commandPath.resolve(CMD_IDENTIFY), e.toString( )); //$NON-NLS-1$
			return null;
		}
	}

}
