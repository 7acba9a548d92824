/*
 * Turns pending rows of application.report_request into PDF files stored in
 * application.expat_document; subclasses supply the report type label and the document type label.
 * The worker first calls find() to collect the mountpoint ids with unprocessed requests, then
 * calls build(id) for each. build gets the report from the worker and renders it into an in-memory
 * buffer. It then resolves the single document type tied to getReportDocTypeTechLabel() and
 * updates the matching expat_document row or inserts a new one. It records that change with the
 * tracking service and finally stamps dt_processed on the open requests. All queries run on the
 * one connection passed in by the worker.
 */
package fr.alnetix.com.sofime.reloc.reports;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfWriter;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.tracking.ITrackingService;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;

public abstract class ReportBuilderAbstract {
  
  
  protected final ReportWorker _worker;
  /**
   * Cached once at construction from getReportType(); build and setRequestSatisfied use this copy,
   * while find calls getReportType() again.
   */
  protected final String _reportType;
  /**
   * Connection owned by the worker, which closes it when its loop stops; nothing in this class
   * closes it.
   */
  protected final Connection _conn;
  protected final ReportService _service;

  protected ReportBuilderAbstract(ReportWorker worker, Connection conn, ReportService service) {
    _conn = conn;
    _worker = worker;
    _reportType = getReportType();
    _service = service;
  }
  
  /**
   * Closes every still-open request for this mountpoint and type, so duplicates queued before the
   * build are all cleared by one run. The label comparison here ignores letter case.
   */
  private String getquery_setRequestSatisfied() {
    return  " UPDATE application.report_request "+
        " SET dt_processed=now() "+
        " WHERE mountpoint_id=? "+
        " AND  ref_report_type  in (select id from report_type where upper(label)=upper(?)) "+
        "AND dt_processed is null";
  }
  
  /**
   * DISTINCT makes a mountpoint with several open requests of the same type come back once, so it
   * is built once per pass; the label match ignores case.
   */
  private String getQueryReportRequest() {
    return ""+
        "SELECT distinct mountpoint_id FROM application.report_request rr"+
        " JOIN application.report_type rt ON rr.ref_report_type=rt.id"+
        " WHERE rr.dt_processed is null"+
        " AND upper(rt.label)=upper(?)";
  }
  
  /**
   * Selects the document type linked to the report_type whose label equals
   * getReportDocTypeTechLabel(), ignoring case; the label is spliced into the SQL text, not bound
   * as a parameter.
   */
  private String getQueryFetchDocumentType() {
    return ""+
        " SELECT dt.id FROM application.document_type dt"+
        " WHERE dt.ref_report_type is not null"+
        " AND dt.ref_report_type in ("+
        "  select rt.id"+
        "                                "+
        "from application.report_type rt"+
        "                                "+
        "where upper(rt.label)=upper('"+
        getReportDocTypeTechLabel() + "'))";
  }
  
  /**
   * Label of the report_type row that document_type rows point to; used only to find the document
   * type id under which the generated file is filed.
   */
  protected abstract String getReportDocTypeTechLabel();

  /**
   * An earlier file with the same mountpoint, type and file name is looked up so that a rebuild
   * overwrites it instead of adding another row.
   */
  private String getQueryFindExistingDocument() {
    return "select id from application.expat_document "+
        "where ref_expat=? "+
        "and ref_type=? "+
        "and file_name=?";
  }
  /**
   * Parameter order is data, MIME type, name and then the row id, which is why saveReport binds
   * index 4 to lineId for updates.
   */
  private String getQuery_UpdateReport() {
    return "update application.expat_document "+
        "set file_data=? ,file_type=? ,file_name=? "+
        "where id=?";
  }

  /**
   * The first three parameters match the update; they are followed by the mountpoint as ref_expat
   * and the document type id.
   */
  private String getQuery_InsertReport() {
    return "insert into application.expat_document"+
        " (file_data,file_type,file_name,ref_expat,ref_type) values (?,?,?,?,?)";
  }

  
  
  /**
   * We normally have a one-to-one relationship between child
   * ReportBuilder and report types.
   * 
   * @return the report type.
   */
  protected abstract String getReportType();

  /**
   * Find keys of rows for which we have a report to generate.
   * 
   * @return the keys of the pending report requests
   * 
   * @throws IOException
   */
  public TIntSet find() throws IOException {
    Logger log = _worker.getLogger();
    TIntSet retour = new TIntHashSet();
    PreparedStatement stmt = null;
    ResultSet rset = null;
    String query = "N/A";

    try {

      query = getQueryReportRequest();
      stmt = _conn.prepareStatement(query);
      stmt.setString(1, getReportType());
      rset = stmt.executeQuery();

      while (rset.next()) {
        // getInt returns 0 for SQL NULL, so the wasNull check below is what keeps null mountpoint
        // ids out of the set.
        Integer key = rset.getInt(1);
        log.debug(getClass().getSimpleName() + " found:" + key);
        if (!rset.wasNull()) {
          if (key != null) {
            retour.add(key);
          }
        }
      }
    } catch (SQLException | RuntimeException e) {
      log.debug(getClass().getSimpleName() + ": Trying Query:" + query);
      throw new IOException("Failed to get keys for records requiring " + getReportType() + " generation.",
          e);
    } finally {
      try {
        if (stmt != null && !stmt.isClosed()) {
          stmt.close();
        }
        if (rset != null && !rset.isClosed()) {
          rset.close();
        }
      } catch (SQLException e) {
        throw new IOException(getClass().getSimpleName() + ":" + e);
      }
    }
    return retour;
  }

  /**
   * ...this method is to be invoked by ReportWorker.
   * 
   * TODO: consider if build shouldn't be entertained by report itself...
   */
  void build(int mountpointId) throws IOException {
    Logger log = _worker.getLogger();
    AbstractReport report = null;
    try {
      // The worker delegates to ReportFactory, which returns null for an unknown type or when it
      // has no connection; the check below turns that null into an IOException.
      report = _worker.getReport(_reportType, mountpointId);
    } catch (IOException e) {
      log.error("Error in building report");
      throw e;
    }
    
    if (report == null) {
      throw new IOException("Something went wrong when trying " +
          "getReport("+_reportType+","+mountpointId + ")");
    }

    // The whole PDF is held in memory; 4096 is only the starting capacity and the buffer grows as
    // needed.
    ByteArrayOutputStream b = new ByteArrayOutputStream(4096);

    try {
      // The bytes collected in b are what saveReport later stores as file_data.
      Document pdf = report.getPdf(b);
      PdfWriter.getInstance(pdf, b);
    } catch (DocumentException e) {
      log.error(
          getClass().getSimpleName() + "PDF generation failed (" + mountpointId + ").");
      throw new IOException(String.format("PDF generation failed (%d).", mountpointId), e);
    }

    try {
      // getDocTypeId throws IllegalStateException when zero or several document types match; that
      // runtime exception is not caught by this method's catch clause and is logged by
      // ReportWorker.work instead.
      Integer docType_id = getDocTypeId();
      if (docType_id == null) {
        log.error(getClass().getSimpleName() + " - build(" + mountpointId
            + ") - could not find document"
            + " type id for " + _reportType);
        throw new IOException(getClass().getSimpleName() + " - build(" + mountpointId
            + ") - could not find document type id for " +_reportType);
      }

      String fileName = report.getFileName();
      // Null means no earlier file with this name exists, which makes saveReport insert rather
      // than update.
      Integer lineId = getExistingDocument(mountpointId, docType_id, fileName);
      
      try {
      saveReport( mountpointId, b, fileName, docType_id, lineId);
      } catch (IOException e) {
        log.error("error in saving report");
        throw e;
      }
      
      // Requests are marked processed only after the file is saved, so a failed save leaves them
      // pending and find() returns the same mountpoint on the next pass.
      try {
      setRequestSatisfied(mountpointId);
      } catch (IOException e) {
        log.error("Error in setting requeted satisfied");
        throw e;
      }
      
    } catch (IOException | SQLException e) {
      log.debug("Failed to save Report & note it generated: " + e.getMessage());
      throw new IOException("Failed to save Report & note it generated.", e);
    
    }
  }

  /**
   * Requires exactly one matching row: zero or several rows raise IllegalStateException, which is
   * not an SQLException and so passes through the catch here. SQL failures are logged with the
   * query and rethrown wrapped in a new SQLException.
   */
  private Integer getDocTypeId() throws SQLException {
    Integer retour = null;
    String query = getQueryFetchDocumentType();
    try (PreparedStatement stmt = _conn.prepareStatement(query);) {
      int lines = 0;
      try (ResultSet rset = stmt.executeQuery();) {
        while (rset.next()) {
          lines++;
          retour = rset.getInt(1);
        }
      }
      if (lines == 0) {
        throw new IllegalStateException(getClass().getSimpleName()
            + " - getDocTypeID() found no data with query" + query);
      } else if (lines > 1) {
        throw new IllegalStateException(getClass().getSimpleName()
            + " - getDocTypeID() found " + lines + " lines of data " + "with query" + query);
      }
    } catch (SQLException e) {
      _worker.getLogger()
          .error(getClass().getSimpleName() + " getDocTypeId : - SQL Malfunction on query:" + query);
      throw new SQLException(e);
    }
    return retour;
  }

  /**
   * Returns null when no row matches and the row id when exactly one does. It throws
   * IllegalStateException when several rows share the same mountpoint, type and file name.
   */
  private Integer getExistingDocument(int mountpointId, int docTypeId, String fileName)
      throws SQLException {
    Integer retour = null;
    String query = getQueryFindExistingDocument();
    try (PreparedStatement stmt = _conn.prepareStatement(query)) {
      stmt.setInt(1, mountpointId);
      stmt.setInt(2, docTypeId);
      stmt.setString(3, fileName);
      int lines = 0;
      try (ResultSet rset = stmt.executeQuery();) {
        while (rset.next()) {
          lines++;
          retour = rset.getInt(1);
        }
      }
      if (lines > 1) {
        throw new IllegalStateException(getClass().getSimpleName()
            + " - getExistingDocument() found " + lines + " lines of data " + "with query"
            + query);
      }
    } catch (SQLException e) {
      _worker.getLogger()
          .error(getClass().getSimpleName() + " getExistingDocument : - SQL Malfunction on query:" + query);
      throw new SQLException(e);
    }
    return retour;
  }

  /**
   * Inserts the report, or updates the existing document line when lineId is set.
   * @throws IOException 
   */
  private void saveReport( int mountpointId, ByteArrayOutputStream b,
    String fileName, Integer docType_id, Integer lineId ) throws IOException {
    Logger log = _worker.getLogger();
    ITrackingService trackingService = _service.getActivator().getTrackingService();
    String query;
    if (lineId == null) {
      query = getQuery_InsertReport();
    } else {
      query = getQuery_UpdateReport();
    }
    // Generated keys are requested for both statements but are read only after an insert.
    try ( PreparedStatement stmt = _conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
      // The buffer is copied into a byte array and streamed as the file_data parameter.
      stmt.setBinaryStream(1, new ByteArrayInputStream(b.toByteArray()));
      stmt.setString(2, "application/pdf");
      stmt.setString(3, fileName);
      // An insert binds five parameters, ending with mountpoint and document type; an update binds
      // four, the fourth being the id of the existing row.
      if (lineId == null) {
        stmt.setInt(4, mountpointId);
        stmt.setInt(5, docType_id);
      } else {
        stmt.setInt(4, lineId);
      }
      
      int updateCount = stmt.executeUpdate();
      // A count other than 1 is only logged at debug level; tracking below still runs.
      if (updateCount != 1) {
        log.debug("Unexpected update count for " + getClass().getSimpleName()
            + "[" + mountpointId + "]: " + updateCount);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Attached file to " + getClass().getSimpleName() + "[" + mountpointId + "].");
        }
      }
      if (lineId == null) {
        // The new expat_document id is read from the statement's generated keys and reported as a
        // creation; an update reports the existing lineId instead.
        int generatedId = DataAccess.getGeneratedId(stmt);
        trackingService.trackCreateDocument(/*trackingId*/null, generatedId, "expat_document");       
      } else {
        trackingService.trackUpdateDocument(/*trackingId*/null, lineId, "expat_document");
      }
      
      
    } catch (SQLException e) {
      log.error(getClass().getSimpleName() + " - saveReport(" + mountpointId + "," + docType_id
          + ") - Failed with query:" + query);
      throw new IOException(getClass().getSimpleName() + " - saveReport() - Failed with query:"
          + query, e);
    }
  }

  private void setRequestSatisfied(int mountpointID) throws IOException {
    Logger log = _worker.getLogger();
    int reportCount=0;
    String query = getquery_setRequestSatisfied();
    try (PreparedStatement stmt = _conn.prepareStatement(query);) {
      stmt.setInt(1, mountpointID);
      stmt.setString(2, _reportType);
      reportCount = stmt.executeUpdate();
    } catch (SQLException e) {
      log.error(getClass().getSimpleName() + " - setRequestSatisfied(" +
          mountpointID + ","+_reportType+")"+" - Failed with query: " + query);
      throw new IOException(
          getClass().getSimpleName()+" - setRequestSatisfied() - Failed with query: " + query, e);
    }
    // A count of 0, or above 1 when several queued requests were closed at once, is only logged at
    // debug level and not treated as a failure.
    if (reportCount != 1) {
      log.debug("Unexpected update count when trying to " + "set dtbuilt in report_request: {}",
          reportCount);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Updated report_request - dtbuilt set to now() for: {}", mountpointID);
      }
    }
  }
}
