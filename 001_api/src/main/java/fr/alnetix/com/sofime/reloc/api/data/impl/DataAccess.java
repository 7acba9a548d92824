package fr.alnetix.com.sofime.reloc.api.data.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;

import gnu.trove.TCollections;
import gnu.trove.list.TIntList;
import gnu.trove.list.TLongList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Static JDBC helpers: shared read-only empty Trove collections, readers that turn SQL arrays,
 * dates and times into Java values, statement builders with a fetch size of 100, generated-key
 * readers, a JSON translation decoder, and parameter setters that write SQL NULL for absent
 * values. Timestamps are treated as UTC: utc and getZonedDateTime label a read wall-clock time as
 * UTC, and setUtcTimestamp writes through a calendar fixed to UTC.
 */
public final class DataAccess {
   public static final String SCHEMA_APP = "application";
   public static final String SCHEMA_SYS = "openage";

   /**
    * Holds static members only, so no instance is created.
    */
   private DataAccess() {}

   // -------------------------------------------------------------------------
   // NUMERIC
   // -------------------------------------------------------------------------

   public static final BigDecimal DECIMAL_100 = new BigDecimal(100);

   // -------------------------------------------------------------------------
   // LONG
   // -------------------------------------------------------------------------

   public static final TLongList EMPTY_LONG_LIST = TCollections.unmodifiableList(new TLongArrayList(0));

   // -------------------------------------------------------------------------
   // INT
   // -------------------------------------------------------------------------

   public static final TIntList EMPTY_INT_LIST = TCollections.unmodifiableList(new TIntArrayList(0));
   /**
    * Shared empty instances wrapped read-only, so callers can return them instead of allocating,
    * and writes through them are rejected.
    */
   public static final TIntSet EMPTY_INT_SET = TCollections.unmodifiableSet(new TIntHashSet(0));
   public static final TIntIntMap EMPTY_INT_INT_MAP = TCollections.unmodifiableMap(new TIntIntHashMap(0));
   /**
    * Declared with a wildcard so that one instance serves every key type through
    * emptyObjectIntMap.
    */
   private static final TObjectIntMap<?> EMPTY_OBJECT_INT_MAP =
         TCollections.unmodifiableMap(new TObjectIntHashMap<Object>(0));
   private static final TIntObjectMap<?> EMPTY_INT_OBJECT_MAP =
         TCollections.unmodifiableMap(new TIntObjectHashMap<>(0));

   @SuppressWarnings("unchecked")
   public static <T> TObjectIntMap<T> emptyObjectIntMap() {
      // The cast is unchecked; the map has no entries and cannot be modified, so no value of the
      // wrong type can ever be read from it.
      return (TObjectIntMap<T>)EMPTY_OBJECT_INT_MAP;
   }

   @SuppressWarnings("unchecked")
   public static <T> TIntObjectMap<T> emptyIntObjectMap() {
      return (TIntObjectMap<T>)EMPTY_INT_OBJECT_MAP;
   }

   //// ARRAYS

   public static int[] getIntArray(final ResultSet row, final String arrayColumnName) throws SQLException {
      final Array array = row.getArray(arrayColumnName);
      // A SQL NULL column gives null here, and an empty array gives null at the end as well, so
      // callers cannot tell the two apart.
      if (array == null) {
         return null;
      }
      final Object value = array.getArray();
      if (value == null) {
         return null;
      }
      // The driver must return boxed Integer elements; any other element type is reported as an
      // SQLException naming the column.
      if (!(value instanceof Integer[])) {
         throw new SQLException("Column " + arrayColumnName + ": unexpected " + value.getClass());
      }
      final Integer[] typed = (Integer[])value;
      // Unboxing with intValue means a NULL element inside the array fails with a
      // NullPointerException.
      return typed.length > 0 ? Arrays.stream(typed).mapToInt(Integer::intValue).toArray() : null;
   }

   /**
    * Same as the name-based version, but looks the column up by its 1-based index.
    */
   public static int[] getIntArray(final ResultSet row, final int arrayColumnIndex) throws SQLException {
      final Array array = row.getArray(arrayColumnIndex);
      if (array == null) {
         return null;
      }
      final Object value = array.getArray();
      if (value == null) {
         return null;
      }
      if (!(value instanceof Integer[])) {
         throw new SQLException("Column " + arrayColumnIndex + ": unexpected " + value.getClass());
      }
      final Integer[] typed = (Integer[])value;
      return typed.length > 0 ? Arrays.stream(typed).mapToInt(Integer::intValue).toArray() : null;
   }

   public static long[] getLongArray(final ResultSet row, final int arrayColumnIndex) throws SQLException {
      final Array array = row.getArray(arrayColumnIndex);
      if (array == null) {
         return null;
      }
      final Object value = array.getArray();
      if (value == null) {
         return null;
      }
      // Elements must arrive as Long; an array of Integer fails here rather than being widened.
      if (!(value instanceof Long[])) {
         throw new SQLException("Column " + arrayColumnIndex + ": unexpected " + value.getClass());
      }
      final Long[] typed = (Long[])value;
      return typed.length > 0 ? Arrays.stream(typed).mapToLong(Long::longValue).toArray() : null;
   }

   public static String[] getTextArray(final ResultSet row, final String arrayColumnName) throws SQLException {
      final Array array = row.getArray(arrayColumnName);
      if (array == null) {
         return null;
      }
      final Object value = array.getArray();
      if (value == null) {
         return null;
      }
      if (!(value instanceof String[])) {
         throw new SQLException("Column " + arrayColumnName + ": unexpected " + value.getClass());
      }
      final String[] typed = (String[])value;
      // Hands back the array from getArray as it is, with no element conversion.
      return typed.length > 0 ? typed : null;
   }

   //// STATEMENTS

   public static PreparedStatement prepareStatement(final Connection conn, final CharSequence sql)
         throws SQLException {
      return prepareStatement(conn, sql, false);
   }

   public static PreparedStatement prepareStatement(final Connection conn, final CharSequence sql,
      final boolean forUpdate) throws SQLException {
      // Forward-only; forUpdate switches to CONCUR_UPDATABLE so rows can be changed through the
      // ResultSet. A fetch size of 100 asks the driver to bring rows in batches of that size.
      final PreparedStatement stmt = conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY,
            forUpdate ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY);
      stmt.setFetchSize(100);
      return stmt;
   }

   public static Statement createStatement(final Connection conn) throws SQLException {
      return createStatement(conn, false);
   }

   public static Statement createStatement(final Connection conn, final boolean forUpdate) throws SQLException {
      final Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
            forUpdate ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY);
      stmt.setFetchSize(100);
      return stmt;
   }

   public static int getGeneratedId(final Statement stmt, final String keyColumnName) throws SQLException {
      // Reads only the first key row. If the statement returned no generated keys, it throws
      // rather than returning a default id.
      try (final ResultSet row = stmt.getGeneratedKeys()) {
         if (row.next()) {
            return row.getInt(keyColumnName);
         }
      }
      throw new SQLException("cannot get generated key");
   }

   public static int getGeneratedId(final Statement stmt) throws SQLException {
      return getGeneratedId(stmt, "id");
   }

   /**
    * Collects the id column from every key row and returns an empty list, not an exception, when
    * there are none.
    */
   public static TIntList getGeneratedIds(final Statement stmt) throws SQLException {
      final TIntList list = new TIntArrayList();
      try (final ResultSet row = stmt.getGeneratedKeys()) {
         while (row.next()) {
            list.add(row.getInt("id"));
         }
      }
      return list;
   }

   //// TIME

   public static ZonedDateTime utc(final Timestamp ts) {
      // Takes the Timestamp's wall-clock fields and labels them UTC without shifting, so 10:00
      // read in any JVM zone becomes 10:00Z.
      return ts != null ? ts.toLocalDateTime().atZone(ZoneOffset.UTC) : null;
   }

   public static ZonedDateTime getZonedDateTime(final ResultSet rset, final int columnIndex) throws SQLException {
      // getTimestamp is called without a calendar, so the column's wall-clock value reaches utc
      // unchanged.
      return utc(rset.getTimestamp(columnIndex));
   }

   public static long msec(final ZonedDateTime dt) {
      // 2019-10-01T00:00:00Z par défaut
      return dt != null ? dt.toInstant().toEpochMilli() : 1569888000000L;
   }

   /**
    * Null-preserving: a SQL NULL column gives null instead of a default date.
    */
   public static LocalDate getLocalDate(final ResultSet row, final int columnIndex) throws SQLException {
      final Date ts = row.getDate(columnIndex);
      return ts != null ? ts.toLocalDate() : null;
   }

   public static LocalDate getLocalDate(final ResultSet row, final String columnName) throws SQLException {
      final Date ts = row.getDate(columnName);
      return ts != null ? ts.toLocalDate() : null;
   }

   public static LocalTime getLocalTime(final ResultSet row, final String columnName) throws SQLException {
      final Time ts = row.getTime(columnName);
      return ts != null ? ts.toLocalTime() : null;
   }

   //// TRANSLATIONS

   public static Locale toCachedLocale(final String locale) {
      // Accepts exactly two strings and returns the shared JDK Locale constants. Any other value
      // throws IllegalArgumentException, and null throws NullPointerException with the message
      // locale.
      switch (Objects.requireNonNull(locale, "locale")) {
         case "fr_FR":
            return Locale.FRANCE;
         case "en_GB":
            return Locale.UK;
         default:
            throw new IllegalArgumentException("locale: " + locale);
      }
   }

   public static Map<Locale, String> deserializeTranslations(final ObjectMapper jm, final String json)
      throws RuntimeException {
      // Null and the literal empty array skip parsing; an array with whitespace inside is parsed
      // normally.
      if (json == null || "[]".equals(json)) {
         return Collections.emptyMap();
      }
      try {
         final JsonNode array = jm.readValue(json, JsonNode.class);
         // Sized to the number of array elements.
         final THashMap<Locale, String> map = new THashMap<>(array.size());
         for (final JsonNode nd : array) {
            // Each element needs code and text fields; a missing field fails with
            // NullPointerException, an unknown code with IllegalArgumentException, and a repeated
            // code keeps the later text.
            map.put(toCachedLocale(nd.get("code").textValue()), nd.get("text").textValue());
         }
         return Collections.unmodifiableMap(map);
      } catch (final IOException e) {
         // Parse errors are rethrown unchecked with the whole input in the message.
         throw new RuntimeException("deserialization failed: " + json, e);
      }
   }

   //// SQL

   public static void setDate(final PreparedStatement stmt, final int parameterIndex, final LocalDate date)
         throws SQLException {
      // A null date is bound as a typed SQL NULL, so the statement still knows the parameter type.
      if (date != null) {
         stmt.setDate(parameterIndex, java.sql.Date.valueOf(date));
      } else {
         stmt.setNull(parameterIndex, Types.DATE);
      }
   }

   public static void setTime(final PreparedStatement stmt, final int parameterIndex, final LocalTime time)
         throws SQLException {
      if (time != null) {
         stmt.setTime(parameterIndex, Time.valueOf(time));
      } else {
         stmt.setNull(parameterIndex, Types.TIME);
      }
   }

   public static void setKey(final PreparedStatement stmt, final int parameterIndex, final int value)
         throws SQLException {
      // Ids of 0 or below mean no reference and become NULL, so 0 writes NULL while 7 writes 7.
      if (value > 0) {
         stmt.setInt(parameterIndex, value);
      } else {
         stmt.setNull(parameterIndex, Types.INTEGER);
      }
   }

   public static void setKey(final PreparedStatement stmt, final int parameterIndex, final IUpdatable value)
         throws SQLException {
      // Unlike the int overload, only a null object writes NULL; an object whose id is 0 writes 0.
      if (value != null) {
         stmt.setInt(parameterIndex, value.getId());
      } else {
         stmt.setNull(parameterIndex, Types.INTEGER);
      }
   }

   public static void setInt(final PreparedStatement stmt, final int parameterIndex, final Integer value)
         throws SQLException {
      if (value != null) {
         stmt.setInt(parameterIndex, value.intValue());
      } else {
         stmt.setNull(parameterIndex, Types.INTEGER);
      }
   }

   public static boolean isConcurrentTransactionFault(final SQLException e) {
      final String sqlState = e.getSQLState();
      // Matches exactly these two SQLState codes; an exception with no SQLState gives false.
      return "40001".equals(sqlState) || "40P01".equals(sqlState);
   }

   /**
    * Passed to setTimestamp so the driver renders the instant in UTC whatever the JVM's default
    * zone is.
    */
   private static final Calendar UTC_CALENDAR = Calendar.getInstance(TimeZone.getTimeZone(ZoneOffset.UTC));

   public static void setUtcTimestamp(final PreparedStatement stmt, final int parameterIndex,
      final LocalDateTime dateTime) throws SQLException {
      if (dateTime != null) {
         // The LocalDateTime is taken as a UTC instant, matching the way utc labels values read
         // back.
         stmt.setTimestamp(parameterIndex, Timestamp.from(dateTime.toInstant(ZoneOffset.UTC)), UTC_CALENDAR);
      } else {
         stmt.setNull(parameterIndex, Types.TIMESTAMP);
      }
   }

   public static void setUtcTimestamp(final PreparedStatement stmt, final int parameterIndex, final Instant instant)
         throws SQLException {
      if (instant != null) {
         stmt.setTimestamp(parameterIndex, Timestamp.from(instant), UTC_CALENDAR);
      } else {
         stmt.setNull(parameterIndex, Types.TIMESTAMP);
      }
   }

   public static void setUtcTimestamp(final PreparedStatement stmt, final int parameterIndex, final long instant)
         throws SQLException {
      // Epoch milliseconds have no null form, so this overload always binds a value.
      stmt.setTimestamp(parameterIndex, new Timestamp(instant), UTC_CALENDAR);
   }

   public static long sum(final int[] values) {
      // A long accumulator keeps large totals exact: {Integer.MAX_VALUE, 1} gives 2147483648
      // rather than wrapping. An empty array gives 0.
      long total = 0;
      for (final int c : values) {
         total += c;
      }
      return total;
   }
}
