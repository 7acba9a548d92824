/*
 * Stores and reads documents attached to a visit place in a single database table through JDBC,
 * and returns them as VisitDocument objects. Reads map the nine selected columns of each row, in a
 * fixed order, into the VisitDocument constructor. The listing path also builds a missing
 * thumbnail through the inherited image processor and then rereads that row. addDocument,
 * replaceDocument and delete run inside a transaction opened by DataTransaction: they commit on
 * success, roll back when a statement fails, and restore the connection's earlier auto-commit
 * setting in a finally block. SQL errors surface as FetchException for reads and
 * ItemStoreException for writes.
 */
package fr.alnetix.com.sofime.reloc.documents;

import fr.alnetix.com.sofime.reloc.api.data.impl.DataAccess;
import fr.alnetix.com.sofime.reloc.api.data.impl.DataTransaction;
import fr.alnetix.com.sofime.reloc.api.documents.IVisitDocument;
import fr.alnetix.com.sofime.reloc.api.documents.IVisitDocumentService;
import fr.alnetix.com.sofime.reloc.api.io.IFileSource;
import fr.alnetix.com.sofime.reloc.documents.db.VisitDocument;
import fr.alnetix.viewshell.api.activation.IServiceContext;
import fr.alnetix.viewshell.api.auth.AuthzException;
import fr.alnetix.viewshell.api.auth.ITicket;
import fr.alnetix.viewshell.api.auth.IUser;
import fr.alnetix.viewshell.api.connector.FetchException;
import fr.alnetix.viewshell.api.data.ItemStoreException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public final class VisitDocumentsService extends AbstractDocumentService implements IVisitDocumentService {

  /**
   * Table name used by every query here and passed to the base class constructor.
   */
  public static final String TABLENAME = "expat_visit_place_pics";

  public VisitDocumentsService(DocumentsActivator activator, IServiceContext context) {
    super(activator, context, TABLENAME);
  }

  /**
   * Returns the newest mtime in the table through the inherited getMaxMtime. If that query throws
   * SQLException, it logs a warning and falls back to the fixed epoch-millisecond value below, so
   * callers always get a timestamp.
   */
  @Override
  public long getDocumentsLastModified() {
    // Update this date if database is manually modified!
    long defaultTime = 1569888000000L; // 2019-10-01
    try {
      return getMaxMtime(TABLENAME);
    } catch (SQLException e) {
      getLogger().warn("failed to determine last-modified time", e);
      return defaultTime;
    }
  }

  /**
   * Lists the documents of one visit place, oldest ctime first. A row qualifies for thumbnail work
   * when it has a file, has no thumbnail, and the image processor accepts its file name as a thumb
   * type; for such a row processThumbImage is tried. On success the row is reread by id on the
   * same connection, so the returned object reflects the stored thumbnail; otherwise the row as
   * first read is kept.
   */
  @Override
  public List<IVisitDocument> getDocuments(ITicket ticket, int refVisit) throws FetchException, AuthzException {
    ticket.getAuthenticatedUser();

    try {
      final StringBuilder sql = new StringBuilder(512);
      // The column order here must match the ++index sequence in the constructor call below: id,
      // ctime, mtime, place reference, size, type, name, thumb type, remarks.
      sql.append("SELECT")
        .append(" evpc.id")
        .append(", evpc.ctime")
        .append(", evpc.mtime")
        .append(", evpc.ref_expat_visit_place")
        .append(", evpc.file_size")
        .append(", evpc.file_type")
        .append(", evpc.file_name")
        .append(", evpc.thumb_type,")
        .append(" evpc.remarks");

      sql.append(" FROM ").append(TABLENAME).append(" evpc");

      sql.append(" WHERE ");
      sql.append(" ref_expat_visit_place=?");

      sql.append(" ORDER BY ctime");

      // The initial capacity only affects allocation; a place with no rows yields an empty list.
      final List<IVisitDocument> list = new ArrayList<>(4096);
      try (final Connection conn = _activator.getDataSource()
        .getConnection()) {
        try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql.toString())) {
          stmt.setInt(1, refVisit);
          try (final ResultSet rset = stmt.executeQuery()) {
            while (rset.next()) {
              // index starts at 0 and is pre-incremented, so the first getter reads column 1,
              // which is where JDBC starts counting.
              int index = 0;

              final VisitDocument document = new VisitDocument(this, rset.getInt(++index), ticket, rset.getTimestamp(++index), rset
                .getTimestamp(++index), rset.getInt(++index), rset.getInt(++index), rset.getString(++index), rset.getString(++index), rset
                  .getString(++index), rset.getString(++index));

              if (document.hasFile() && !document.hasThumb() && getImageProcessor().isThumbType(document.getFileName())) {
                if (processThumbImage(document)) {
                  // The reread happens while rset is still open, on the same connection;
                  // getDocument opens its own statement for it.
                  list.add(getDocument(conn, document.getId(), ticket));
                } else {
                  list.add(document);
                }
              } else {
                list.add(document);
              }
            }
          }
        }
      }
      return list;
    } catch (final SQLException e) {
      throw asFetchException(e);
    }

  }

  /**
   * Opens its own connection and delegates to the private lookup, so it returns null when no row
   * has that id.
   */
  @Override
  public IVisitDocument getDocument(ITicket ticket, int id) throws FetchException, AuthzException {
    try (final Connection conn = connect()) {
      return getDocument(conn, id, ticket);
    } catch (final SQLException e) {
      throw asFetchException(e);
    }

  }

  /**
   * Looks up a row by primary key on a connection the caller supplies, which lets the listing and
   * replace paths reuse their open connection. It selects the same columns in the same order as
   * getDocuments and returns null when the id has no row.
   */
  private IVisitDocument getDocument(Connection conn, int id, ITicket ticket) throws SQLException {
    final StringBuilder sql = new StringBuilder(512);
    sql.append("SELECT")
      .append(" evpc.id")
      .append(", evpc.ctime")
      .append(", evpc.mtime")
      .append(", evpc.ref_expat_visit_place")
      .append(", evpc.file_size")
      .append(", evpc.file_type")
      .append(", evpc.file_name")
      .append(", evpc.thumb_type,")
      .append(" evpc.remarks");

    sql.append(" FROM ").append(TABLENAME).append(" evpc");

    sql.append(" WHERE  id=?");

    try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {
      stmt.setInt(1, id);
      try (final ResultSet rset = stmt.executeQuery()) {
        if (rset.next()) {
          int index = 0;
          return new VisitDocument(this, rset.getInt(++index), ticket, rset.getTimestamp(++index), rset
            .getTimestamp(++index), rset.getInt(++index), rset.getInt(++index), rset.getString(++index), rset.getString(++index), rset
              .getString(++index), rset.getString(++index));
        }
      }
    }
    return null;
  }

  /**
   * Inserts one new document row with its file and thumbnail. Name and remarks are checked before
   * any connection is opened, so a null or empty file name fails with IllegalArgumentException.
   */
  @Override
  public void addDocument(ITicket ticket, IUser authenticatedUser, int refVisit, final String fileName,
    final String remarks,
    IFileSource fileData, byte[] fileHash,
    IFileSource thumb) throws ItemStoreException, AuthzException {

    checkExpatConstraints(fileName, remarks);

    try (final Connection conn = connect()) {
      final boolean initialAutoCommitState = DataTransaction.tryEnableTransaction(conn);
      try {
        final String sql = new StringBuilder().append("INSERT INTO ").append(TABLENAME).append(
          " (file_name, ref_expat_visit_place, remarks, file_data, file_type, file_size, file_hash, thumb_data, thumb_type)")
          .append(
            " VALUES (?,?,?," + "  ?,?,?," + " ?,?,?)")
          .toString();

        try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {
          {
            int index = 0;
            // The stored name gets an extension derived from the file's type through the
            // activator, which requires fileData to be non-null at this point.
            stmt.setString(++index, _activator.addFileExtention(fileName, fileData.getType()));
            stmt.setInt(++index, refVisit);
            stmt.setString(++index, remarks);

            // Fills parameters 4 to 7 (file_data, file_type, file_size, file_hash) in that order,
            // matching the column list above.
            setFileSource(stmt, fileData, fileHash, ++index, ++index, ++index, ++index);

            // The thumbnail fills parameters 8 and 9 (thumb_data, thumb_type). Zero is passed for
            // the size and hash positions, along with a null hash, because the thumbnail has no
            // size or hash columns.
            setFileSource(stmt, thumb, null, ++index, ++index, 0, 0);

            stmt.executeUpdate();
          }
        }
        // Commits only after executeUpdate succeeds. The catch rolls back and rethrows, and the
        // outer catch turns the failure into an ItemStoreException.
        conn.commit();
      } catch (SQLException | IOException t) {
        conn.rollback();
        throw t;
      } finally {
        // Runs on success and on failure, so the connection is closed with its original
        // auto-commit setting.
        DataTransaction.tryEnableAutoCommitIf(conn, initialAutoCommitState, this.getLogger());
      }
    } catch (SQLException | IOException e) {
      throw asItemStoreException(e);
    }
  }

  /**
   * Overwrites every column of an existing row, including the file and thumbnail data. The row is
   * read first, and a missing id raises IllegalArgumentException before the transaction starts.
   * The ticket must carry an authenticated user, or requireNonNull throws NullPointerException
   * with the message "user".
   */
  @Override
  public void replaceDocument(ITicket ticket, int id, int refVisit, final String newFileName, final String remarks,
    IFileSource newFileData, byte[] newFileHash, IFileSource newThumb)
    throws ItemStoreException, AuthzException {
    checkExpatConstraints(newFileName, remarks);

    IUser user = Objects.requireNonNull(ticket.getAuthenticatedUser(), "user");

    try (final Connection conn = connect()) {
      final IVisitDocument replacedDocument = getDocument(conn, id, ticket);

      if (replacedDocument == null) {
        throw new IllegalArgumentException("cannot replace document; not found: " + id);
      }

      final boolean initialAutoCommitState = DataTransaction.tryEnableTransaction(conn);
      try {
        final String sql = String.format(
          "UPDATE %s SET file_name = ?, " + "ref_expat_visit_place = ?, remarks = ?, file_data = ?, " + "file_type = ?, "
            + "file_size = ?, file_hash = ?, thumb_data = ?, thumb_type = ?, required = ? WHERE id = ?",
          TABLENAME);

        try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {

          int index = 0;
          stmt.setString(++index, _activator.addFileExtention(newFileName, newFileData.getType()));
          stmt.setInt(++index, refVisit);
          stmt.setString(++index, remarks);

          setFileSource(stmt, newFileData, newFileHash, ++index, ++index, ++index, ++index);
          setFileSource(stmt, newThumb, null, ++index, ++index, 0, 0);
          stmt.setInt(++index, 0); // required: the insert leaves it at its default, 0
          // id is the eleventh and last parameter, bound to the WHERE clause.
          stmt.setInt(++index, id);

          stmt.executeUpdate();
        }
        conn.commit();
      } catch (SQLException | IOException t) {
        conn.rollback();
        throw t;
      } finally {
        DataTransaction.tryEnableAutoCommitIf(conn, initialAutoCommitState, this.getLogger());
      }
    } catch (SQLException | IOException e) {
      throw asItemStoreException(e);
    }
  }

  /**
   * Changes only the name, the place reference and the remarks, leaves the file data untouched,
   * and runs without an explicit transaction. When the row exists, its stored file type decides
   * the extension added to name; otherwise the name is bound as given, and the update-count check
   * below reports the missing row.
   */
  @Override
  public void updateDocument(ITicket ticket, int id, int refVisit, String name, String remarks)
    throws ItemStoreException, AuthzException {
    try (final Connection conn = connect()) {
      final String sql = String.format("UPDATE %s SET file_name = ?, ref_expat_visit_place = ?, remarks = ? WHERE id = ?", TABLENAME);
      try (final PreparedStatement stmt = DataAccess.prepareStatement(conn, sql)) {

        int index = 0;
        IVisitDocument document = getDocument(conn, id, ticket);
        if (document != null) {
          stmt.setString(++index, _activator.addFileExtention(name, document.getFileType()));
        } else {
          stmt.setString(++index, name);
        }

        stmt.setInt(++index, refVisit);
        stmt.setString(++index, remarks);
        stmt.setInt(++index, id);
        final int updateCount = stmt.executeUpdate();
        // For example, an id with no row gives a count of 0, which becomes an SQLException and
        // then an ItemStoreException.
        if (1 != updateCount) {
          throw new SQLException("unexpected update count: " + updateCount);
        }
      }
    } catch (SQLException e) {
      throw asItemStoreException(e);
    }

  }

  /**
   * Deletes the row with the given id inside a transaction; an id that matches no row deletes
   * nothing and raises no error. setInt unboxes id, so a null id throws NullPointerException.
   */
  @Override
  public void delete(ITicket ticket, Integer id) throws ItemStoreException {
    final String sql = String.format("delete from %s  WHERE id = ?", TABLENAME);
    try (final Connection conn = connect()) {
      final boolean initialAutoCommitState = DataTransaction.tryEnableTransaction(conn);
      try {
        {
          try (final PreparedStatement deleteStatement = DataAccess.prepareStatement(conn, sql)) {
            deleteStatement.setInt(1, id);
            deleteStatement.execute();
            conn.commit();
          }
        }
      } catch (SQLException t) {
        conn.rollback();
        throw t;
      } finally {
        DataTransaction.tryEnableAutoCommitIf(conn, initialAutoCommitState, this.getLogger());
      }
    } catch (SQLException e) {
      throw asItemStoreException(e);
    }

  }

  private static boolean empty(Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }

  /**
   * Rejects a null or empty file name with IllegalArgumentException; remarks pass whether they are
   * null, empty or filled.
   */
  private void checkExpatConstraints(final String fileName, final String remarks) throws ItemStoreException {
    if (fileName == null || fileName.isEmpty()) {
      throw new IllegalArgumentException("empty file name");
    }
    if (remarks != null && remarks.isEmpty()) {
    }
  }

}
