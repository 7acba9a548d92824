/*
 * Extracts each TrueType font bundled under media/fonts into the bundle's data area and registers
 * it with iText, keyed by file name. Once built, the set of base fonts is fixed. getFont then
 * lazily creates and caches one Font per file name and size, so repeated requests return the same
 * instance. Extraction and loading failures are logged and the font is skipped. Failing to prepare
 * the target directory aborts construction.
 */
package fr.alnetix.com.sofime.reloc.reports;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.pdf.BaseFont;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;

public final class PdfFontService {

    /**
     * Inclusive bounds checked by getFont, so sizes 1 and 72 are accepted and 0 or 73 are
     * rejected.
     */
    public static final int MIN_FONT_SIZE = 1, MAX_FONT_SIZE = 72;

    /**
     * Base fonts keyed by file name, and below it, per file, Font instances keyed by point size.
     */
    private final Map<String, BaseFont> _baseFontCache;
    private final Map<String, TIntObjectMap<Font>> _fontCache;

    PdfFontService(ReportServiceActivator pdfActivator) {
        /*
         * Prepare resources
         */
        final Logger log = pdfActivator.getLogger();
        final boolean debugEnabled = log.isDebugEnabled();
        final boolean infoEnabled = log.isInfoEnabled();
        final BundleContext context = pdfActivator.getBundleContext();
        final Bundle bundle = context.getBundle();
        Path fontDir;
        try {
            // An empty name gives the bundle's own data directory, and requireNonNull turns a
            // missing one into a NullPointerException.
            fontDir = Objects.requireNonNull(context.getDataFile(""), "dataFile").toPath();
            fontDir = fontDir.resolve("fonts");
            if (!Files.isDirectory(fontDir))
                Files.createDirectories(fontDir);
        } catch (IOException | RuntimeException e) {
            log.error("Failed to create directory for embedded font extraction.");
            // Runtime failures propagate unchanged; an IOException is wrapped in an
            // IllegalStateException.
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            throw new IllegalStateException("Cannot create " + getClass().getSimpleName(), e);
        }
        if (debugEnabled)
            log.debug("Embedded fonts will be extracted into {}", fontDir);
        /*
         * Prepare fonts
         */
        Map<String, BaseFont> baseFontMap= new THashMap<>();
        // The last argument false limits the search to media/fonts itself, without subfolders.
        Enumeration<URL> entries = bundle.findEntries("media/fonts", "*.ttf", false);
        while (entries.hasMoreElements()) {
            URL resourceUrl = entries.nextElement();
            String fileName = resourceUrl.toString();
            fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
            Path fontFile = fontDir.resolve(fileName);
            /*
             * Extract the font files
             */
            if (!Files.isRegularFile(fontFile)) {
                // Files already present from earlier runs are reused as they are; only missing
                // ones are copied out of the bundle.
                try (InputStream stream = resourceUrl.openStream()) {
                    Files.copy(stream, fontFile);
                    if (debugEnabled)
                        log.debug("Extracting embedded font {}", fileName);
                } catch (IOException | RuntimeException e) {
                    log.error("Failed to extract embedded font {}", fileName, e);
                }
            }
            /*
             * Register fonts
             */
            try {
                // IDENTITY_H with embedding on means glyphs are addressed by Unicode and the font
                // is embedded in the PDFs.
                BaseFont bf = BaseFont.createFont(fontFile.toString(), BaseFont.IDENTITY_H, true);
                baseFontMap.put(fileName, bf);
                if (infoEnabled)
                    log.info("Loaded PDF font {}", fileName);
            } catch (DocumentException | IOException | RuntimeException e) {
                log.error("Failed to load BaseFont {}", fontFile, e);
            }
        }
        // Read-only from here on, so getFontFileNames hands out a key set callers cannot change.
        _baseFontCache = Collections.unmodifiableMap(baseFontMap);
        _fontCache = new THashMap<>(_baseFontCache.size());
    }

    public Set<String> getFontFileNames() {
        return _baseFontCache.keySet();
    }

    /**
     * A null name throws and a size out of range throws IllegalArgumentException, while an unknown
     * name returns null. For example, getFont("georgia.ttf", 12) twice returns the same Font
     * object.
     */
    public Font getFont(String fontFileName, int fontSize) {
    	Objects.requireNonNull(fontFileName,"fontFileName");
        if (fontSize < MIN_FONT_SIZE || fontSize > MAX_FONT_SIZE)
            throw new IllegalArgumentException(String.format("Font size must be in range %d..%d, was %d.",
                    MIN_FONT_SIZE, MAX_FONT_SIZE, fontSize));
        BaseFont baseFont = _baseFontCache.get(fontFileName);
        if (baseFont == null) return null;
        Font font;
        // Every read and write of _fontCache happens under this one monitor, so concurrent callers
        // cannot create two Fonts for the same file and size.
        synchronized (_baseFontCache) {
            TIntObjectMap<Font> sizeCache = _fontCache.get(fontFileName);
            if (sizeCache == null)
                _fontCache.put(fontFileName, sizeCache = new TIntObjectHashMap<>());
            font = sizeCache.get(fontSize);
            if (font == null)
                sizeCache.put(fontSize, font = new Font(baseFont, fontSize));
        }
        return font;
    }

}
