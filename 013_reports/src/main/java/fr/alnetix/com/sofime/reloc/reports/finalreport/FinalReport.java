/*
 * Builds the final relocation PDF for one mount point. The constructor loads the Relo data and a
 * label dictionary picked by the Relo locale. getPdf then lays those values out in 12-column
 * tables and writes them to the given stream. Cells come from base-class helpers, while private
 * helpers build the service list, the mail text and the access-code text. Every translated label
 * is read from the dictionary, so it must be filled before getPdf runs.
 */
package fr.alnetix.com.sofime.reloc.reports.finalreport;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import fr.alnetix.com.sofime.reloc.reports.AbstractReport;
import fr.alnetix.com.sofime.reloc.reports.ReportService;
import fr.alnetix.com.sofime.reloc.reports.relodata.Relo;
import fr.alnetix.com.sofime.reloc.reports.relodata.ReloHousing;
import fr.alnetix.com.sofime.reloc.reports.relodata.ReloService;
import fr.alnetix.com.sofime.reloc.reports.relodata.ReloSupplier;

import gnu.trove.map.hash.THashMap;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.slf4j.Logger;

public class FinalReport extends AbstractReport {

	/**
	 * Relocation data for the mount point, loaded once and read by every section of the report.
	 */
	private final Relo				_expat;
	/**
	 * Label for each dicoItem in the expat's language; both branches of buildDico put every enum
	 * constant, so lookups in getPdf find a value.
	 */
	private final Map<dicoItem, String>	_dico;

	public FinalReport(final int mountpointId, final Connection myConn,
			final Logger log, final ReportService service) throws IOException {
		super(mountpointId, myConn, log, service);

		try {
			// A loading failure is logged with the mount point id and rethrown, so no FinalReport
			// is built without its data.
			_expat = new Relo(myConn, log, mountpointId, "-");
		} catch (IOException e) {
			log.error(this.getClass().getSimpleName()
					+ " Not able to build up data repository Relo ("
					+ mountpointId + ")");
			throw e;
		}

		if (_expat != null)
			_dico = buildDico(_expat.getLocale());
		else
			_dico = null;

		final LocalDate nowDate = LocalDate.now();
		final DateTimeFormatter myFormat = DateTimeFormatter.BASIC_ISO_DATE;
	}

	/**
	 * get Report name
	 */
	@Override
	protected String getReportName() {

		return "finalReport";
	}

	/*
	 * get expat name
	 */
	@Override
	protected String getMountPointLabel() {

		// Spaces become underscores, so a name "x y" gives the label "x_y".
		return _expat.getExpatName().replace(" ", "_");
	}

	/**
	 * create the pdf report
	 * 
	 * @param stream
	 * @return the pdf document
	 * @throws DocumentException
	 * @throws IOException
	 */
	@Override
	public Document getPdf(OutputStream stream) throws DocumentException,
	IOException {

		// create Document
		_pdf = new Document();

		// create Writer
		final PdfWriter writer = PdfWriter.getInstance(_pdf, stream);

		// The document must be open before any table is added, and it is closed only after the
		// last add, which writes the content to the stream.
		_pdf.open();

		// Table frame 12 columns
		final PdfPCell mainTitle12 = getMainTitleCell(12, "FINAL REPORT");

		final PdfPCell logoCell12 = getOpenIconCell("logosofime", 150, 150, 12);

		// create header table

		final PdfPCell titleReloPart12 = getTitleCell(12,_dico.get(dicoItem.TITLE_INFORELO));
		final PdfPCell titleHomeSearchPart12 = getTitleCell(12,_dico.get(dicoItem.TITLE_HOMESEARCH));
		final PdfPCell expatNameCell3 = getEmphasisCell(3,_expat.getExpatName());
		final PdfPCell customerCell3 = getDataCell(3,_dico.get(dicoItem.CUSTOMER_NAME),_expat.getCustomer().getLabel(),true);
		// This cell spans 3 columns like its row neighbours, so name, customer, mails and phone
		// fill 3+3+3+3 = 12 columns.
		final PdfPCell mailCell3 =  getExpatMailsCell();
		final PdfPCell telCell3 = getDataCell(3, "Tel", _expat.getExpatTel());
		final PdfPCell welcomerCell12 =  getDataCell(12, "Welcomer", _expat.getWelcomerName());
		// The service list is a nested table wrapped in a single 12-column cell, so it takes a
		// whole row of the frame.
		final PdfPCell serviceCell12 =  getServiceTable();

		// Each section is its own 12-column frame; the colspans on a row add up to 12, and
		// completeRow pads any row left short.
		final PdfPTable title = getFrame12();// contenu
		title.addCell(mainTitle12);
		title.completeRow();
		title.addCell(logoCell12);
		title.completeRow();

		final PdfPTable firstTable = getFrame12();// contenu
		firstTable.addCell(titleReloPart12);
		firstTable.completeRow();
		firstTable.addCell(expatNameCell3);
		firstTable.addCell(customerCell3);
		firstTable.addCell(mailCell3);
		firstTable.addCell(telCell3);
		firstTable.completeRow();
		firstTable.addCell(welcomerCell12);
		firstTable.completeRow();
		firstTable.addCell(serviceCell12);
		firstTable.completeRow();

		// A one-column borderless table holding a newline; it is added twice below as vertical
		// space between sections.
		final PdfPTable spacer = getFrame1();
		PdfPCell emprtyLine = getDataCell(1, "\n");
		emprtyLine.setBorder(0);
		spacer.addCell(emprtyLine);
		spacer.completeRow();

		final PdfPTable secondTable = getFrame12();// contenu
		secondTable.addCell(titleHomeSearchPart12);
		secondTable.completeRow();
		final PdfPCell adressCell12 =  getDataCell(12,_dico.get(dicoItem.ADDRESS),_expat.getFinalHousingAdress());
		secondTable.addCell(adressCell12);
		secondTable.completeRow();
		// The move-in date shown is the Relo EDLIn date, passed through the base-class date
		// formatter.
		final PdfPCell DTMoveIn12 = getDataCell(12, _dico.get(dicoItem.MOVEIN),formatDate(_expat.getEDLIn()));
		secondTable.addCell(DTMoveIn12);
		secondTable.completeRow();
		final PdfPCell agency12 =  getDataCell(12,_dico.get(dicoItem.AGENCY),_expat.getFinalHousingSupplier());
		secondTable.addCell(agency12);
		secondTable.completeRow();
		// Rent and deposit share one row at 6+6 = 12 columns, each amount passed through
		// formatAmount.
		final PdfPCell rentCell6 = getDataCell(6, _dico.get(dicoItem.PRICE),formatAmount(_expat.getRent()), true);
		secondTable.addCell(rentCell6);
		final PdfPCell depositCell6 =  getDataCell(6,_dico.get(dicoItem.DEPOSIT), formatAmount(_expat.getDeposit()), true);
		secondTable.addCell(depositCell6);
		secondTable.completeRow();
		// The manager label takes 4 columns and the name takes 8, filling the row.
		PdfPCell housingMgrTitle4 = getEmphasisCell(4, _dico.get(dicoItem.HOME_MGR));
		PdfPCell housingMgrData8 = getDataCell(8, _expat.getHomeMgr());
		secondTable.addCell(housingMgrTitle4);
		secondTable.addCell(housingMgrData8);
		secondTable.completeRow();

		final PdfPTable thirdTable = getFrame12();// contenu
		// Surface, floor and codes split the row into 4+4+4 columns; the codes text comes from
		// buildCodeText.
		final PdfPCell surfaceCell4 =  getDataCell(4, "Surface: ", formatSurface(_expat.getFinalHousingSurface()));
		thirdTable.addCell(surfaceCell4);
		final PdfPCell floorCell4 =  getDataCell(4, _dico.get(dicoItem.FLOOR), _expat.getFinalHousingFloor());
		thirdTable.addCell(floorCell4);
		final PdfPCell codeCell4 =  getDataCell(4, "Code(s): ",buildCodeText(_expat.getAccessCode1(),_expat.getAccessCode2()));
		thirdTable.addCell(codeCell4);
		thirdTable.completeRow();

		final PdfPCell internetCell6 =  getDataCell(6, _dico.get(dicoItem.INTERNET),_expat.getContractInternet());
		thirdTable.addCell(internetCell6);
		final PdfPCell insuranceCell6 =  getDataCell(6, _dico.get(dicoItem.INSURANCE), _expat.getContractInsurance());
		thirdTable.addCell(insuranceCell6);
		thirdTable.completeRow();
		final PdfPCell electricityCell6 =  getDataCell(6, _dico.get(dicoItem.ELECTRICITY), _expat.getContractElectricity());
		thirdTable.addCell(electricityCell6);

		final PdfPCell gasCell6 =  getDataCell(6, _dico.get(dicoItem.GAS), _expat.getContractGas());
		thirdTable.addCell(gasCell6);

		thirdTable.completeRow();
		// The furnished line always shows "-", whatever the housing data.
		final PdfPCell furnishedCell12 =  getDataCell(12, _dico.get(dicoItem.FURNISHED), "-");
		thirdTable.addCell(furnishedCell12);
		thirdTable.completeRow();
		final PdfPCell commentCell12 =  getDataCell(12, _expat.getHomeComment());
		thirdTable.addCell(commentCell12);
		thirdTable.completeRow();
		final PdfPTable footer = getFrame12();
		// A 9-column padding cell before this 3-column cell pushes the date to the right edge; the
		// date is the day the PDF is generated.
		PdfPCell DTEditing3 = getOpenDataCell(3, _dico.get(dicoItem.DATE),formatDate(LocalDate.now()));
		footer.addCell(getPaddingCol(9));
		footer.addCell(DTEditing3);
		footer.completeRow();

		// The order of these adds sets the order on the page, with the same spacer placed between
		// the first three sections.
		_pdf.add(title);
		_pdf.add(firstTable);
		_pdf.add(spacer);
		_pdf.add(secondTable);
		_pdf.add(spacer);
		_pdf.add(thirdTable);
		_pdf.add(footer);

		// Closing ends the PDF, so the returned Document is already closed and can't take more
		// content.
		_pdf.close();

		return _pdf;
	}

	/**
	 * get a cell that contains the service provider for the housing and its
	 * contact details
	 * 
	 * @return PdfPCell agencyCell
	 */
	private PdfPCell getAgencyCell() {

		// cell to return
		final PdfPCell agencyCell = new PdfPCell();

		final ReloHousing housing = _expat.getFinalHousing();
		// The 8-column boxed cell stays empty when there is no final housing or the housing has no
		// supplier; otherwise it gets one paragraph each for label, main contact name, address,
		// phone and mail.
		if (housing != null) {
			// get the supplier that manage the housing final housing
			ReloSupplier agency = housing.getSupplier();
			if (agency != null) {
				// add lines
				agencyCell.addElement(new Paragraph(agency.getLabel()));
				agencyCell.addElement(new Paragraph(agency.getMainContact()
						.getName()));
				agencyCell.addElement(new Paragraph(agency.getAdress()));
				agencyCell.addElement(new Paragraph(agency.getTel()));
				agencyCell.addElement(new Paragraph(agency.getMail()));
			}
		}
		agencyCell.setBorder(Rectangle.BOX);
		agencyCell.setColspan(8);
		agencyCell.setHorizontalAlignment(Element.ALIGN_LEFT);
		return agencyCell;
	}

	/**
	 * set cell service Table that contain the list of this expat's service
	 * assigned
	 * 
	 * @return
	 */
	private PdfPCell getServiceTable() {

		// cell to return
		final PdfPTable srvTable = new PdfPTable(12);// big table that must be
		// like another cell
		// create cell
		srvTable.addCell(getEmphasisCell(3,_dico.get(dicoItem.SERVICE_LIST)));
		// A 3-column label cell and the 9-column list cell fill the 12-column inner table, which
		// is then wrapped in a single 12-column data cell for the outer frame.
		srvTable.addCell(getServiceList());
		srvTable.completeRow();
		srvTable.setHorizontalAlignment(Element.ALIGN_LEFT);

		return getDataCell(12, srvTable);
	}

	/**
	 * set List of service
	 * 
	 * @return
	 */
	private PdfPCell getServiceList() {
		// One row per service, with the label over 6 columns and the manager name over 3, matching
		// the 9 columns; with no services the table has no rows.
		final PdfPTable srvListTable = new PdfPTable(9);
		for (final ReloService srv : _expat.getServices()) {
			srvListTable.addCell(getDataCell(6, srv.getLabel()));
			srvListTable.addCell(getDataCell(3, srv.getManager().getName()));
			srvListTable.completeRow();
		}
		return getDataCell(9, srvListTable);
	}

	private PdfPCell getExpatMailsCell() {
		PdfPTable mailTable = new PdfPTable(3);
		// The two addresses are joined with a newline only when both are non-empty; a lone
		// personal mail gives just that address, and with neither the cell is empty.
		String content = "";
		if (_expat.getExpatMailPro() != null
				&& _expat.getExpatMailPro().length() != 0) {
			content += _expat.getExpatMailPro();
		}
		if (_expat.getExpatMailPro() != null
				&& _expat.getExpatMailPro().length() != 0
				&& (_expat.getExpatMailPerso() != null && _expat
						.getExpatMailPerso().length() != 0)) {
			content += "\n";
		}
		if (_expat.getExpatMailPerso() != null
				&& _expat.getExpatMailPerso().length() != 0) {
			content += _expat.getExpatMailPerso();
		}

		mailTable.addCell(getDataCell(3, content));
		mailTable.setHorizontalAlignment(Element.ALIGN_LEFT);
		return getDataCell(3, mailTable);
	}

	private String buildCodeText(String accessCode1, String accessCode2) {

		// Both codes must be non-null because length() is called on them; "12A" and "" give "12A",
		// "12A" and "B7" give "12A/B7", and two empty codes give "-".
		String retour;

		// if code are empty...
		if (accessCode1.length() == 0 && accessCode2.length() == 0)
			retour = "-";
		else if (accessCode1.length() != 0 && accessCode2.length() == 0)
			retour = accessCode1;
		else if (accessCode1.length() == 0 && accessCode2.length() != 0)
			retour = accessCode2;
		else
			retour = accessCode1 + "/" + accessCode2;

		return retour;
	}

	/**
	 * Keys for the translated labels; each constant gets a French and an English text in
	 * buildDico.
	 */
	private enum dicoItem {

		CUSTOMER_NAME, DATE, ARRIVAL, MOVEIN, ADDRESS, FLOOR, PRICE, DEPOSIT, EDL_IN, GAS, ELECTRICITY, INTERNET, INSURANCE, AGENCY, HOME_MGR, SERVICE_LIST, TITLE_INFORELO, TITLE_HOMESEARCH, FURNISHED
	}

	/**
	 * language builder
	 * 
	 * @param locale
	 * @return langue label dictionnary
	 */
	private Map<dicoItem, String> buildDico(String locale) {

		final Map<dicoItem, String> retour = new THashMap();

		// Only the exact string "fr_FR" picks French, so any other value, "fr_BE" for example,
		// falls back to English; the locale must be non-null because equals is called on it.
		if (locale.equals("fr_FR")) {
			retour.put(dicoItem.CUSTOMER_NAME, "Entreprise: ");
			retour.put(dicoItem.DATE, "Le: ");
			retour.put(dicoItem.ARRIVAL, "Arrivée en France");
			retour.put(dicoItem.MOVEIN, "Date d'emménagement");
			retour.put(dicoItem.ADDRESS, "Adresse: ");
			retour.put(dicoItem.FLOOR, "Etage: ");
			retour.put(dicoItem.PRICE, "Loyer: ");
			retour.put(dicoItem.DEPOSIT, "Dépôt de garantie: ");
			retour.put(dicoItem.EDL_IN, "Date EDL Entrée: ");
			retour.put(dicoItem.GAS, "Contrat Gaz: ");
			retour.put(dicoItem.HOME_MGR, "Gestionnaire de l'appartement");
			retour.put(dicoItem.AGENCY, "Agence");
			retour.put(dicoItem.ELECTRICITY, "Electricité: ");
			retour.put(dicoItem.INTERNET, "Internet: ");
			retour.put(dicoItem.INSURANCE, "Assurance: ");
			retour.put(dicoItem.SERVICE_LIST, "Liste des services");
			retour.put(dicoItem.TITLE_INFORELO, "Informations Relocation");
			retour.put(dicoItem.TITLE_HOMESEARCH, "Rapport recherche de logement");
			retour.put(dicoItem.FURNISHED, "Meublé");
		} else {

			retour.put(dicoItem.CUSTOMER_NAME, "Company: ");
			retour.put(dicoItem.DATE, "Date: ");
			retour.put(dicoItem.ARRIVAL, "Arrival in country");
			retour.put(dicoItem.MOVEIN, "Moving in");
			retour.put(dicoItem.ADDRESS, "Address: ");
			retour.put(dicoItem.FLOOR, "Floor: ");
			retour.put(dicoItem.PRICE, "Rent: ");
			retour.put(dicoItem.DEPOSIT, "Safety deposit: ");
			retour.put(dicoItem.EDL_IN, "Date move in: ");
			retour.put(dicoItem.GAS, "Gas contract: ");
			retour.put(dicoItem.HOME_MGR, "Home manager");
			retour.put(dicoItem.AGENCY, "Agency");
			retour.put(dicoItem.ELECTRICITY, "Electricity: ");
			retour.put(dicoItem.INTERNET, "Internet: ");
			retour.put(dicoItem.INSURANCE, "Insurance: ");
			retour.put(dicoItem.SERVICE_LIST, "Service list");
			retour.put(dicoItem.TITLE_INFORELO, "Relocation Informations");
			retour.put(dicoItem.TITLE_HOMESEARCH, "home search report");
			retour.put(dicoItem.FURNISHED, "Furnished");
		}

		return retour;
	}
}
