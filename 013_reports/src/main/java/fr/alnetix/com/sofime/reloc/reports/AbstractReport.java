/*
 * Builds the shared pieces of the PDF reports. Concrete reports supply a name, a mount point label
 * and the PDF content. They get from here fixed-width table frames and uniformly styled cells for
 * text, dates, times, numbers, titles, icons and links. Every text cell goes through
 * getDataCell(int, String) or one of its siblings, and empty values become EMPTYFIELD. The Georgia
 * fonts are shared by every instance and are loaded once when the class is initialized. Icons and
 * bundle media are reached through the ReportService passed to the constructor.
 */
package fr.alnetix.com.sofime.reloc.reports;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Font.FontFamily;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfAction;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPCellEvent;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public abstract class AbstractReport {

    /** The DB connection */
    protected final Connection _conn; 
    /** The mountpoint ID */
    protected final int _mountpointId;
    /** The logger instance */
    protected final Logger _log;

    /** Value to be printed in PDF in place of true empty content */
    protected static final String EMPTYFIELD = "-";
    /**
     * Gives access to the activator. Icon cells use its resource manager and getImageCell uses its
     * bundle context.
     */
    private final ReportService _service;

    /** The PDF Document */
    protected com.itextpdf.text.Document _pdf;

    /**
     * Static fonts shared by every report. NORMAL and BOLD use the regular Georgia face at 10
     * points, and SMALL uses the italic face at 8 points.
     */
    protected static Font NORMAL;
    protected static Font BOLD;
    protected static Font SMALL;
    static {
        // Locals stay null if loading fails, and in that case the Font constructors below receive
        // a null base font.
        BaseFont NewsTwo = null;
        BaseFont ital = null;
        try {
            // Both faces use the Cp1252 encoding and are embedded in the generated PDF.
            NewsTwo = BaseFont.createFont("/media/fonts/georgia.ttf", "Cp1252", true);  
            ital = BaseFont.createFont("/media/fonts/georgiai.ttf", "Cp1252", true);  
        } catch (DocumentException e) {
            // A DocumentException stops the whole JVM with exit status 1.
            e.printStackTrace();
            System.exit(1);
        } catch (IOException e) {
            // An IOException is only printed, and initialization goes on to build the fonts.
            e.printStackTrace();
        }
        NORMAL = new Font(NewsTwo, 10, Font.NORMAL);
        BOLD = new Font(NewsTwo, 10, Font.BOLD);
        SMALL =  new Font(ital, 8, Font.NORMAL);
    }

    public AbstractReport(int mountpointId, Connection db, Logger log, ReportService service) {
        _mountpointId = mountpointId;
        _conn = db;
        _log = log;
        _service = service;
    }
    /**
     * Build the file name using name of the report and mount point label<br/>
     * <i>"generated-NAME_LABEL.pdf"</i>
     * @return get the file name
     */
    public String getFileName() {

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        LocalDate ca = LocalDate.now();
        String myDate = ca.format(formatter);

        // The label must be non-null because isEmpty is called on it. For example, report "Lease"
        // with label "" gives "generated-Lease.pdf", and with label "A1" it gives
        // "generated-Lease_A1.pdf".
        String mountpointLabel = getMountPointLabel();
        return "generated-" + getReportName() + (!mountpointLabel.isEmpty() ? ("_" + mountpointLabel) : "") + ".pdf";
    }


    /**
     * Get the children report implementation name
     * @return name of the report
     */
    protected abstract String getReportName();
    /**
     * Get the children report implementation mountpoint label
     * @return the mountpoint label
     */
    protected abstract String getMountPointLabel();


    /**
     * Get the PDF of report<br/>
     * 
     * Must be override by report implementation
     * @param os the output stream
     * @return the pdf
     * @throws DocumentException
     * @throws IOException
     */
    public abstract Document getPdf(OutputStream os) throws DocumentException, IOException; 


    /**
     * Twelve equal columns locked to a total of 506.730 points, so each column is about 42.23
     * points wide. Colspans of the cells in a row should add up to 12.
     */
    protected PdfPTable getFrame12() throws DocumentException {
        PdfPTable docTable = new PdfPTable(12);
        docTable.setLockedWidth(true);       
        docTable.setTotalWidth(506.730f);
        docTable.setWidths(new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1});
        return docTable;
    }

    /**
     * Same total width split into 24 equal columns of about 21.11 points each.
     */
    protected PdfPTable getFrame24() throws DocumentException {    
        PdfPTable docTable = new PdfPTable(24);
        docTable.setLockedWidth(true);       
        docTable.setTotalWidth(506.730f);
        docTable.setWidths(new int[]{1, 1, 1, 1, 1,1, 1, 1, 1, 1, 1, 1,1, 1, 1, 1, 1, 1,1, 1, 1, 1, 1, 1});
        return docTable;
    }

    /**
     * Single full-width column at the same locked width as the other narrow frames.
     */
    protected PdfPTable getFrame1() throws DocumentException {    
        PdfPTable docTable = new PdfPTable(1);
        docTable.setLockedWidth(true);       
        docTable.setTotalWidth(506.730f);
        docTable.setWidths(new int[]{1});
        return docTable;
    }

    /**
     * The H frames use a wider locked total of 716.661 points. Here that gives 12 columns of about
     * 59.72 points.
     */
    protected PdfPTable getHFrame12() throws DocumentException {    
        PdfPTable docTable = new PdfPTable(12);
        docTable.setLockedWidth(true);       
        docTable.setTotalWidth(716.661f);
        docTable.setWidths(new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1});
        return docTable;
    }

    protected PdfPTable getHFrame24() throws DocumentException {    
        PdfPTable docTable = new PdfPTable(24);
        docTable.setLockedWidth(true);       
        docTable.setTotalWidth(716.661f);
        docTable.setWidths(new int[]{1, 1, 1, 1, 1,1, 1, 1, 1, 1, 1, 1,1, 1, 1, 1, 1, 1,1, 1, 1, 1, 1, 1});
        return docTable;
    }

    protected PdfPTable getHFrame1() throws DocumentException {    
        PdfPTable docTable = new PdfPTable(1);
        docTable.setLockedWidth(true);       
        docTable.setTotalWidth(716.661f);
        docTable.setWidths(new int[]{1});
        return docTable;
    }


    /**
     * Blank borderless cell spanning width columns, used to fill out a row.
     */
    protected PdfPCell getPaddingCol(int width) { 
        PdfPCell paddingCols = new PdfPCell();
        paddingCols.setBorder(Rectangle.NO_BORDER);
        paddingCols.setColspan(width);
        return paddingCols;
    }

    /**
     * Spans exactly 12 columns, so it fills one row of a 12-column frame and adds a blank line of
     * height.
     */
    protected PdfPCell getPaddingFullLine() { 
        PdfPCell paddingFullLine = new PdfPCell();
        paddingFullLine.setBorder(Rectangle.NO_BORDER);
        paddingFullLine.setColspan(12);
        paddingFullLine.addElement(Chunk.NEWLINE);
        return paddingFullLine;
    }

    /**
     * A NEXTPAGE chunk inside a 12-column cell asks iText to continue on a new page when the cell
     * is laid out.
     */
    protected PdfPCell getPageJump() {
        PdfPCell paddingPageJump = new PdfPCell();
        paddingPageJump.setBorder(Rectangle.NO_BORDER);
        paddingPageJump.setColspan(12);
        paddingPageJump.addElement(Chunk.NEXTPAGE);
        return paddingPageJump;
    }


    /**
     * Nests a whole table inside one boxed cell. A null table gives the boxed "-" cell instead.
     */
    protected PdfPCell getDataCell(int width, PdfPTable table) { 
        if(table==null) {
            return getDataCell(width, EMPTYFIELD);
        }
        PdfPCell cell = new PdfPCell(table);
        cell.setBorder(Rectangle.BOX);
        cell.setColspan(width);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        return cell;
    }

    /**
     * Borderless, centered variant. Note that a null table falls back to the boxed getDataCell,
     * not to an open cell.
     */
    protected PdfPCell getOpenDataCell(int width, PdfPTable table) { 
        if(table==null) {
            return getDataCell(width, EMPTYFIELD);
        }
        PdfPCell cell = new PdfPCell(table);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setColspan(width);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        return cell;
    }

    /**
     * Null, empty and the literal text "null" in any case (such as "NULL") all render as
     * EMPTYFIELD. The recursive call ends because "-" passes the check. Text is left aligned in
     * the NORMAL font inside a box.
     */
    protected PdfPCell getDataCell(int width, String singleData) {
        if(singleData==null || singleData.equalsIgnoreCase("null") || singleData.isEmpty() || singleData.length()<1) {
            return getDataCell(width, EMPTYFIELD);
        }
        Paragraph Par =new Paragraph(singleData,NORMAL);
        Par.setAlignment(Paragraph.ALIGN_LEFT);
        PdfPCell cell = new PdfPCell(Par);
        cell.setBorder(Rectangle.BOX);
        cell.setColspan(width);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        return cell;
    }

    /**
     * Large centered heading in underlined 24-point Helvetica, borderless, with a fixed height of
     * 80 points. Empty input gives an ordinary boxed "-" cell.
     */
    protected PdfPCell getMainTitleCell(int width, String singleData) {
        if(singleData==null || singleData.equalsIgnoreCase("null") || singleData.isEmpty() || singleData.length()<1) {
            return getDataCell(width, EMPTYFIELD);
        }
        Font font =new Font(FontFamily.HELVETICA, 24, Font.UNDERLINE);
                
        Paragraph Par =new Paragraph(singleData,font);
        Par.setAlignment(Paragraph.ALIGN_CENTER);
        PdfPCell cell = new PdfPCell(Par);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setColspan(width);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setFixedHeight(80);
        
        return cell;
    }

    /**
     * Borderless, centered version of the text cell. Empty input falls back to the boxed "-" cell.
     */
    protected PdfPCell getOpenDataCell(int width, String singleData) {
        if(singleData==null || singleData.equalsIgnoreCase("null") || singleData.isEmpty() || singleData.length()<1) {
            return getDataCell(width, EMPTYFIELD);
        }
        Paragraph Par =new Paragraph(singleData,NORMAL);
        Par.setAlignment(Paragraph.ALIGN_CENTER);
        PdfPCell cell = new PdfPCell(Par);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setColspan(width);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        return cell;
    }

    /**
     * Builds a label/value cell. An empty name shows only the value, and an empty value is
     * replaced by "-" while the name is kept. onTwoLines is unboxed, so it must not be null.
     */
    protected PdfPCell getDataCell(int width, String dataName, String dataValue, Boolean onTwoLines) {
        if(dataName==null || dataName.isEmpty() || dataName.length()<1) {
            return getDataCell(width, dataValue);
        }
        if(dataValue==null || dataValue.isEmpty() || dataValue.length()<1) {
            return getDataCell(width, dataName, EMPTYFIELD, onTwoLines);
        }
        // For example, name "Surface" and value "12" give "Surface : 12", or "Surface" and "12" on
        // two lines when onTwoLines is true.
        return getDataCell(width, dataName + (onTwoLines.booleanValue()?"\n":" : ") + dataValue);
    }
    protected PdfPCell getDataCell(int width, String dataName, String dataValue) {
        return getDataCell(width, dataName, dataValue, false);
    }

    /**
     * Open label/value cell. Both fallback paths produce boxed cells; only the complete name/value
     * pair is borderless.
     */
    protected PdfPCell getOpenDataCell(int width, String dataName, String dataValue) {
        if(dataName==null || dataName.isEmpty() || dataName.length()<1) {
            return getDataCell(width, dataValue);
        }
        if(dataValue==null || dataValue.isEmpty() || dataValue.length()<1) {
            return getDataCell(width, dataName, EMPTYFIELD);
        }
        return getOpenDataCell(width, dataName + " : " + dataValue);
    }

    /**
     * The month is written out in full in the JVM default locale, with a two-digit year.
     */
    protected PdfPCell getDataCell(int width, LocalDate singleData) {
        if(singleData==null) return getDataCell(width, EMPTYFIELD);
        DateTimeFormatter myFormat = DateTimeFormatter.ofPattern("dd MMMM yy", Locale.getDefault());
        return getDataCell(width, singleData.format(myFormat));
    }
    /**
     * 24-hour time, so 9:05 becomes "09:05".
     */
    protected PdfPCell getDataCell(int width, LocalTime singleData) {
        if(singleData==null) return getDataCell(width, EMPTYFIELD);
        DateTimeFormatter myFormat = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault());
        return getDataCell(width, singleData.format(myFormat));
    }
    /**
     * A null date yields only "-" and drops the name, unlike the String variant, which keeps the
     * name.
     */
    protected PdfPCell getDataCell(int width, String dataName, LocalDate singleData) {
        if(dataName==null || dataName.isEmpty() || dataName.length()<1) {
            return getDataCell(width, singleData);
        }
        if(singleData==null) return getDataCell(width, EMPTYFIELD);
        DateTimeFormatter myFormat = DateTimeFormatter.ofPattern("dd MMMM yy", Locale.getDefault());
        return getDataCell(width, dataName + " : " + singleData.format(myFormat));
    }
    protected PdfPCell getDataCell(int width, String dataName, LocalTime singleData) {
        if(dataName==null || dataName.isEmpty() || dataName.length()<1) {
            return getDataCell(width, singleData);
        }
        if(singleData==null) return getDataCell(width, EMPTYFIELD);
        DateTimeFormatter myFormat = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault());
        return getDataCell(width, dataName + " : " + singleData.format(myFormat));
    }

    /**
     * Rounds to a whole number, with halves going away from zero: 12.5 gives "13", -2.5 gives "-3"
     * and 12.49 gives "12". toPlainString keeps the result out of exponent notation.
     */
    protected PdfPCell getDataCell(int width, BigDecimal singleData) {
        if(singleData==null) return getDataCell(width, EMPTYFIELD);
        singleData = singleData.setScale(0, BigDecimal.ROUND_HALF_UP);
        return getDataCell(width, singleData.toPlainString());
    }
    /**
     * Same rounding as the single-value version, prefixed with "name : ". A null value yields only
     * "-" without the name.
     */
    protected PdfPCell getDataCell(int width, String dataName, BigDecimal singleData) {
        if(dataName==null || dataName.isEmpty() || dataName.length()<1) {
            return getDataCell(width, singleData);
        }
        if(singleData==null) return getDataCell(width, EMPTYFIELD);
        singleData = singleData.setScale(0, BigDecimal.ROUND_HALF_UP);
        return getDataCell(width, dataName + " : " + singleData.toPlainString());
    }

 
    /**
     * Boxed, left-aligned bold 10-point Helvetica. Empty input is rendered through getTitleCell,
     * so it takes the centered 30-point-high title style. The literal text "null" is printed as is
     * here.
     */
    protected PdfPCell getEmphasisCell(int width, String singleData) {
        if(singleData==null || singleData.isEmpty() || singleData.length()<1) {
            return getTitleCell(width, EMPTYFIELD);
        }
        Font font =new Font(FontFamily.HELVETICA, 10, Font.BOLD);
        
        Paragraph Par =new Paragraph(singleData, font);
        Par.setAlignment(Paragraph.ALIGN_LEFT);
        PdfPCell cell = new PdfPCell(Par);
        cell.setBorder(Rectangle.BOX);
        cell.setColspan(width);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        return cell;
    }
    /**
     * Boxed, centered bold 12-point Helvetica with a fixed height of 30 points. Text longer than
     * that height does not grow the cell.
     */
    protected PdfPCell getTitleCell(int width, String singleData) {
        if(singleData==null || singleData.isEmpty() || singleData.length()<1) {
            return getTitleCell(width, EMPTYFIELD);
        }
        Font font =new Font(FontFamily.HELVETICA, 12, Font.BOLD);
        
        Paragraph Par =new Paragraph(singleData, font);
        Par.setAlignment(Paragraph.ALIGN_CENTER);
        PdfPCell cell = new PdfPCell(Par);
        cell.setBorder(Rectangle.BOX);
        cell.setColspan(width);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setFixedHeight(30);
        return cell;
    }
    
    /**
     * Starts with a text cell showing the resource name, and replaces it with the image when the
     * resource loads. So a missing resource still yields a cell, just with text.
     */
    protected PdfPCell getIconCell(String ressource,int width,int height,int colWidth) throws IOException {
        PdfPCell cell = new PdfPCell(new Phrase(ressource)) ;
        
        try {
            // A null stream is only logged at debug level, and the text cell is kept.
            InputStream is = _service.getActivator().getRessouceMgr().getRessource(ressource);
            if(is==null) _log.debug("Abstract Report - getIconCell("+ressource+") could not get ressource");
            
            if(is!=null) {
                byte[] value;
                try {
                    value = IOUtils.toByteArray(is);
                } finally {
                    // The stream is closed in finally even if reading fails.
                    is.close();
                }
                Image img = Image.getInstance(value);
                if(img ==null) _log.debug("Abstract Report - getIconCell("+ressource+") could not build up image");
                // scaleToFit shrinks or grows the image to fit inside width by height points while
                // keeping its aspect ratio.
                img.scaleToFit(width, height);
                cell = new PdfPCell(img);
            }
        } catch (BadElementException  e1) {
            // Read or image errors are logged and swallowed, so the caller still gets the text
            // cell.
            _log.error(String.format("fail to get project img due to %s ", e1.getMessage()));
        } catch (IOException e) {
            _log.error(String.format("fail to get project img due to %s ", e.getMessage()));
        }
        // Alignment, padding and colspan are applied to whichever cell survived, image or text.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPadding(2);
        cell.setColspan(colWidth);
        return cell;
    }
    
    /**
     * Identical loading and fallback to getIconCell, except that the resulting cell has no border.
     */
    protected PdfPCell getOpenIconCell(String ressource,int width,int height,int colWidth) throws IOException {
        PdfPCell cell = new PdfPCell(new Phrase(ressource)) ;
        
        try {
            InputStream is = _service.getActivator().getRessouceMgr().getRessource(ressource);
            if(is==null) _log.debug("Abstract Report - getIconCell("+ressource+") could not get ressource");
            if(is!=null) {
                byte[] value;
                try {
                    value = IOUtils.toByteArray(is);
                } finally {
                    is.close();
                }
                Image img = Image.getInstance(value);
                if(img ==null) _log.debug("Abstract Report - getIconCell("+ressource+") could not build up image");
                img.scaleToFit(width, height);
                cell = new PdfPCell(img);
            }
        } catch (BadElementException  e1) {
            _log.error(String.format("fail to get project img due to %s ", e1.getMessage()));
        } catch (IOException e) {
            _log.error(String.format("fail to get project img due to %s ", e.getMessage()));
        }
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPadding(2);
        cell.setColspan(colWidth);
        return cell;
    }

    /**
     * Lists the bundle's "media" entry paths into the debug log and returns an empty cell. The
     * ressource argument is not read.
     */
    protected PdfPCell getImageCell(int colWidth, String ressource) throws IOException {
        
        List<String> mediaPaths  = new ArrayList<String>();

        Enumeration<String> paths = _service.getActivator().getBundleContext().getBundle().getEntryPaths("media");
        // getEntryPaths may give null when nothing matches, and that is mapped to a null list for
        // the check below.
        mediaPaths = paths == null ? null : Collections.list(paths);
        if(mediaPaths!=null &&!mediaPaths.isEmpty()) {
            _log.debug("AbstractReport - size:"+mediaPaths.size());
            for (String mediaPath : mediaPaths) {
                _log.debug("AbstractReport - elt:"+mediaPath);
            }
        } else
            _log.debug("AbstractReport - url: is null or empty");
        Image logoSofime = null;
        PdfPCell cell = new PdfPCell();
        return cell;
    }
  
    /**
     * Appends the euro sign to the raw decimal text, so 1500 gives "1500€". BigDecimal.equals also
     * compares scale, so only an exact 0 gives "-", while 0.00 prints as "0.00€".
     */
    protected String formatAmount(BigDecimal amount) {
        return ( amount == null || amount.equals(BigDecimal.ZERO) )? "-" : (amount.toString() + "\u20ac");
    }
    
    /**
     * Same rule as formatAmount with an "m2" suffix, so 85.5 gives "85.5m2".
     */
    protected String formatSurface(BigDecimal surface) {
        return ( surface == null || surface.equals(BigDecimal.ZERO) )? "-" : (surface.toString() + "m2");
    }

    /**
     * Numeric day-month-year with two digits each. dt must be non-null.
     */
    protected String formatDate(LocalDate dt) {
        return dt.format(DateTimeFormatter.ofPattern("dd-MM-yy"));
    }

    
    /**
     * Cell event that makes a whole cell clickable. Attach it with setCellEvent so iText calls it
     * after the cell is positioned.
     */
    protected class LinkInCell implements PdfPCellEvent {
        protected String url = null;

        public LinkInCell(String url) {
            this.url = url;
        }       
        /**
         * position is the cell's final rectangle on the page. The link annotation covers it
         * exactly and inverts the area when clicked, opening url.
         */
        public void cellLayout(PdfPCell cell, Rectangle position, PdfContentByte[] canvases) {
            PdfWriter writer = canvases[0].getPdfWriter();
            PdfAction action = new PdfAction(url);
            PdfAnnotation link = PdfAnnotation.createLink(writer, position,
                    PdfAnnotation.HIGHLIGHT_INVERT, action);
            writer.addAnnotation(link);     
        }
    }

}
