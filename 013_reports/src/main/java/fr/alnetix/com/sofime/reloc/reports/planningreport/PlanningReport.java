/*
 * Builds a landscape PDF planning sheet of housing visits for one relocation record, which is
 * loaded once in the constructor and read by every other method. getPdf stacks four blocks in a
 * one-column frame: a header with date, firm name, logo, expat, customer and handler; a "Visites:"
 * caption; the visits table; and a signed attestation text. Private helpers each return a finished
 * cell or string from the shared record. getFileName names the output after the tour date, the
 * report name and the expat label.
 */
package fr.alnetix.com.sofime.reloc.reports.planningreport;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import fr.alnetix.com.sofime.reloc.reports.AbstractReport;
import fr.alnetix.com.sofime.reloc.reports.ReportService;
import fr.alnetix.com.sofime.reloc.reports.relodata.Relo;
import fr.alnetix.com.sofime.reloc.reports.relodata.ReloStaff;
import fr.alnetix.com.sofime.reloc.reports.relodata.ReloTour;
import fr.alnetix.com.sofime.reloc.reports.relodata.ReloTourDay;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;

public class PlanningReport extends AbstractReport {
	
	private final Relo _expat;

	public PlanningReport(int mountpointId, Connection conn, Logger log, ReportService service) throws IOException {
		super(mountpointId, conn, log, service);
		
		// Logging and rethrowing the IOException means no report object exists without its
		// relocation data.
		try {
			_expat= new Relo(conn, log, mountpointId, "-");
		} catch (IOException e) {
			log.error(getClass().getSimpleName() +" - unable to build Relo data repository");
			throw e;
		}
	}

	@Override
	protected String getReportName() {
		return "planningreport";
	}
	
	@Override
	protected String getMountPointLabel()
	{
		// Spaces become underscores so the label can sit inside a file name, so "A B" gives "A_B".
		return _expat.getExpatName().replace(" ", "_");
	}
	
	@Override
	public Document getPdf(OutputStream stream) throws DocumentException, IOException
	{
		// The page is A4 turned to landscape, and the document is opened before any table is added
		// and closed at the end, so each call writes one complete PDF to the stream.
		_pdf=new Document(PageSize.A4.rotate());
		PdfWriter.getInstance(_pdf, stream);
		_pdf.open();
		
		if (_expat == null) _log.error(getClass().getSimpleName() + " - expat is null. Should not be");
		if (_expat.getTourDay() == null) _log.debug(getClass().getSimpleName()
													+ " - " + _expat.getExpatName()+" : tour day is null. Going on...");
		
		// When there is no tour day, the title date falls back to "-".
		PdfPCell titleCell=getDataCell(12,"Planning Visites du",
				_expat.getTourDay()!=null?formatDate(_expat.getTourDay().getDtEvent()):"-" );
		PdfPCell sofimeCell6=getDataCell(6,"Example Movers");
		PdfPCell logoCell6=getIconCell("logosofime",200,200,6);
		PdfPCell expatNameCell4 = getDataCell(4, _expat.getExpatName());
		PdfPCell expatCompanyCell4 = getDataCell(4,
										_expat.getCustomer()!=null
										?_expat.getCustomer().getLabel():"-");
		PdfPCell contractNumCell4 = getDataCell(4, "-");
		
		PdfPCell handlerCell = getHandlerCell(4);
		
		PdfPCell toursCell = getToursTable();	
		
		// The cell spans fill each frame row exactly: 12, then 6 + 6, then 4 + 4 + 4.
		PdfPTable firstTable=getHFrame12();
		firstTable.addCell(titleCell);
		firstTable.completeRow();
		firstTable.addCell(sofimeCell6);
		firstTable.addCell(logoCell6);
		firstTable.completeRow();
		firstTable.addCell(expatNameCell4);
		firstTable.addCell(expatCompanyCell4);
		firstTable.addCell(handlerCell);
		firstTable.completeRow();
		
		PdfPTable spacer=getHFrame1();
		spacer.addCell(getPaddingCol(1));
		spacer.completeRow();
		spacer.addCell(getTitleCell(1, "Visites:"));
		spacer.completeRow();
		spacer.addCell(getPaddingCol(1));
		spacer.completeRow();
		
		PdfPTable secondTable=getHFrame12();
		secondTable.addCell(toursCell);
		secondTable.completeRow();
		
		PdfPTable legalitiesTable=getHFrame1();
		legalitiesTable.addCell(getPaddingCol(1));
		legalitiesTable.completeRow();
		legalitiesTable.addCell(getLegalitiesText());
		legalitiesTable.completeRow();
		
		// Each block is wrapped in its own one-column cell so the nested frames stack vertically
		// in the order header, caption, visits, attestation.
		PdfPTable globalTable=getHFrame1();
		globalTable.addCell(getDataCell(1, firstTable));
		globalTable.completeRow();
		
		globalTable.addCell(getDataCell(1, spacer));
		globalTable.completeRow();
		
		globalTable.addCell(getDataCell(1, secondTable));
		globalTable.completeRow();
		globalTable.completeRow();
		
		globalTable.addCell(getDataCell(1, legalitiesTable));
		globalTable.completeRow();
		
		_pdf.add(globalTable);
		_pdf.close();
		return _pdf;
	}
	
	private String getLegalitiesText()
	{
		// Gender code "F", in either case, selects the feminine forms "soussignée" and
		// "accompagnée", and any other code selects the masculine forms. The text ends with empty
		// fields for lease start, place, date and signature.
		String retour="\n\nJe, ";
		String genderCode=_expat.getGenderCode();
		if (genderCode.equalsIgnoreCase("F"))
		{
			retour+="soussignée ";
		}
		else
		{
			retour+="soussigné ";
		}
		retour +=_expat.getExpatName();
		retour +=" certifie par la présente que j'ai été ";
		if (genderCode.equalsIgnoreCase("F"))
		{
			retour +="accompagnée ";
		}
		else
		{
			retour +="accompagné ";	
		}
		retour +="par Example Movers dans la recherche de mon logement selon le planning ci-dessus et que cet "
				+ "accompagnement a débouché sur la signature d'un bail.";
		
		retour+="\n";
		
		retour +="La prise d'effet du bail sera au :\n\n";
		retour +="Fait à:\n\n";
		retour +="Le:\n\n";
		retour +="Signature:\n\n\n\n";
		
		return retour;
	}
	private PdfPCell getHandlerCell(int width)
	{
		// The handler is looked up only through a tour day: first the tour-day manager, then the
		// welcomer. With no tour day, or neither person set, the cell shows "-".
		ReloStaff mgr=null;
		String handlerName="-";
		ReloTourDay tourDay = _expat.getTourDay();
		if (tourDay !=null)
		{
			mgr = tourDay.getTourDayMgr();
			if (mgr == null) mgr = _expat.getWelcomer();
		}
		
		if (mgr != null){handlerName=mgr.getName();}
		
		return getDataCell(width, "Consultante", handlerName);
	}
	
	private PdfPCell getToursTable()
	{
		// A single "-" cell stands in for the table when there is no record, no tour day, or an
		// empty or missing tour list.
		if (_expat == null){return getDataCell(24, "-");}
		if (_expat.getTourDay() == null){return getDataCell(24, "-");}
		if (_expat.getTourDay().getTours() == null 
				|| _expat.getTourDay().getTours().size()==0) {return getDataCell(24, "-");}
		

		// The header spans add up to the 24 columns: 2+2+6+3+2+2+3+2+2.
		PdfPTable tourTable = new PdfPTable(24);
		tourTable.addCell(getDataCell(2, "Date"));
		tourTable.addCell(getDataCell(2, "Heure"));
		tourTable.addCell(getDataCell(6, "Adresse"));	
		tourTable.addCell(getDataCell(3, "URL"));
		tourTable.addCell(getDataCell(2, "Surface"));
		tourTable.addCell(getDataCell(2, "Etage"));
		tourTable.addCell(getDataCell(3, "contact"));
		tourTable.addCell(getDataCell(2, "Loyer"));
		tourTable.addCell(getDataCell(2, "Choisi"));
		tourTable.completeRow();
		
		for (ReloTour visit : _expat.getTourDay().getTours())
		{
			// Only visits whose time has a nonzero hour get a row, so a visit timed at 00:30 is
			// left out.
			if (visit.getTimeTour().getHour() != 0)
			{
			tourTable.addCell(getDataCell(2, formatDate(visit.getDtTour())));
			tourTable.addCell(getDataCell(2, visit.getTimeTour()));
			tourTable.addCell(getDataCell(6, visit.getFullAddress()));			
			tourTable.addCell(getHyperlinkCell(3, visit.getUrlAd()));
			
			// Units are appended to the labels as text, "m2" for surface and "€" for rent.
			tourTable.addCell(getDataCell(2, visit.getSurfaceLabel() + "m2"));
			tourTable.addCell(getDataCell(2, visit.getFloor()));
			tourTable.addCell(getDataCell(3, visit.getRealEstateAgent()));
			tourTable.addCell(getDataCell(2, visit.getPriceLabel() + "€"));
			tourTable.addCell(getDataCell(2, visit.isSelectedLabel()));
			tourTable.completeRow();
			}
		
		}
		
		tourTable.setHorizontalAlignment(Element.ALIGN_LEFT);
		// The table is wrapped in a cell spanning 12, the full width of the second frame row.
		return getDataCell(12, tourTable);		
	}
	
	private PdfPCell getHyperlinkCell(int width, String targetURL)
	{
		if (targetURL == null || targetURL.length() == 0) {return getDataCell(width, "-");}
		
		// Non-link text is shown as at most its first 15 characters.
		final String clippedUrl=targetURL.substring(0,Math.min(targetURL.length(), 15));
		
		if (!targetURL.startsWith("ht"))
		{
			PdfPCell retour = getDataCell(width, clippedUrl);
			return retour;
		}
		else
		{
			int start = targetURL.indexOf("://");
			start = start < 0 ? 0 : start + 3;
			PdfPCell retour = getDataCell(width, targetURL.substring(start,Math.min(targetURL.length(), start + 15)));
			retour.setCellEvent(new AbstractReport.LinkInCell(targetURL));
			
			return retour;
		}
	}

	@Override
	public String getFileName() {
		DateTimeFormatter formatter =
			    DateTimeFormatter.ofPattern("yyyyMMdd");
		LocalDate refDate = LocalDate.now();
		
		// The date comes from the tour-day event if present, else the arrival date, else today,
		// formatted as yyyyMMdd.
		if (_expat != null
				&& _expat.getTourDay() != null 
				&& _expat.getTourDay().getDtEvent()!=null) { refDate = _expat.getTourDay()
																	.getDtEvent();}
		else if (_expat != null && _expat.getExpatArrival() != null) { refDate = _expat.getExpatArrival();}
		
		String strDate = refDate.format(formatter);		
		String mountpointLabel = getMountPointLabel();
		
		// The result has the form date-planningreport_label.pdf, and the underscore and label are
		// dropped when the label is empty.
		return strDate + "-" + getReportName()
				+ (!mountpointLabel.isEmpty()?"_"+ mountpointLabel:"")
				+ ".pdf";
	}
	

}
