/*
 * Converts between Java values (dates, times, numeric ids, id collections, decimals, booleans,
 * enums, text, UUIDs) and Jackson JSON, writing fields through a JsonGenerator and reading fields
 * from a JsonNode tree. Writers come in two kinds: plain ones emit an explicit JSON null for an
 * absent value, while the Optional ones leave the field out entirely. An int id counts as absent
 * when it is zero or negative. Supplier, row and record overloads unwrap their argument and
 * delegate to the primitive overloads, so one rule decides absence. Readers fall back to null,
 * zero or false for missing or mistyped fields, but date, time and map-key parsing can still throw
 * on malformed text.
 */
package fr.alnetix.com.sofime.reloc.web.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import fr.alnetix.com.sofime.reloc.api.CommonIO;
import fr.alnetix.com.sofime.reloc.api.data.IRow;
import fr.alnetix.com.sofime.reloc.api.data.IUpdatable;

import gnu.trove.TIntCollection;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TLongIntMap;
import gnu.trove.map.hash.TLongIntHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

public final class JsonIO {

  /**
   * Only static helpers live here, so instances are blocked.
   */
  private JsonIO() { }

  /**
   * LocalDate.toString yields the ISO yyyy-MM-dd form that readLocalDate parses back.
   */
  public static void writeLocalDate(JsonGenerator json, String fieldName, LocalDate nullable) throws IOException {
    if (nullable != null) {
      json.writeStringField(fieldName, nullable.toString());
    } else {
      json.writeNullField(fieldName);
    }
  }

  public static void writeOptionalLocalDate(JsonGenerator json, String fieldName, LocalDate nullable) throws IOException {
    if (nullable != null) {
      json.writeStringField(fieldName, nullable.toString());
    }
  }

  public static void writeLocalTime(JsonGenerator json, String fieldName, LocalTime nullable) throws IOException {
    if (nullable != null) {
      // The formatter always prints seconds, e.g. 09:30 becomes "09:30:00", where
      // LocalTime.toString would drop zero seconds.
      json.writeStringField(fieldName, nullable.format(DateTimeFormatter.ISO_LOCAL_TIME));
    } else {
      json.writeNullField(fieldName);
    }
  }

  public static void writeOptionalLocalTime(JsonGenerator json, String fieldName, LocalTime nullable) throws IOException {
    if (nullable != null) {
      json.writeStringField(fieldName, nullable.format(DateTimeFormatter.ISO_LOCAL_TIME));
    }
  }

  /**
   * Only positive ids are real: 42 writes "f": 42, while 0 or -1 writes "f": null.
   */
  public static void writeId(JsonGenerator json, String fieldName, int nullable) throws IOException {
    if (nullable > 0) {
      json.writeNumberField(fieldName, nullable);
    } else {
      json.writeNullField(fieldName);
    }
  }

  /**
   * The supplied value goes through the int overload, so a non-positive result also becomes null.
   */
  public static void writeId(JsonGenerator json, String fieldName, IntSupplier nullable) throws IOException {
    if (nullable != null) {
      writeId(json, fieldName, nullable.getAsInt());
    } else {
      json.writeNullField(fieldName);
    }
  }

  /**
   * Unlike the int overload, the row's id is written as-is, even when it is not positive.
   */
  public static void writeId(JsonGenerator json, String fieldName, IRow row) throws IOException {
    if (row != null) {
      json.writeNumberField(fieldName, row.getId());
    } else {
      json.writeNullField(fieldName);
    }
  }

  /**
   * Nothing is written for 0 or a negative id, so readers see the field as missing and readId
   * returns 0.
   */
  public static void writeOptionalId(JsonGenerator json, String fieldName, int id) throws IOException {
    if (id > 0) {
      json.writeNumberField(fieldName, id);
    }
  }

  public static void writeOptionalId(JsonGenerator json, String fieldName, long nullable) throws IOException {
    if (nullable > 0) {
      json.writeNumberField(fieldName, nullable);
    }
  }

  /**
   * A null row and a non-positive id both leave the field out.
   */
  public static void writeOptionalId(JsonGenerator json, String fieldName, IRow row) throws IOException {
    if (row != null) {
      writeOptionalId(json, fieldName, row.getId());
    }
  }

  public static void writeOptionalId(JsonGenerator json, String fieldName, IntSupplier id) throws IOException {
    if (id != null) {
      writeOptionalId(json, fieldName, id.getAsInt());
    }
  }

  public static void writeOptionalId(JsonGenerator json, String fieldName, LongSupplier nullable) throws IOException {
    if (nullable != null) {
      writeOptionalId(json, fieldName, nullable.getAsLong());
    }
  }

  public static void writeOptionalId(JsonGenerator json, String fieldName, IUpdatable record) throws IOException {
    if (record != null) {
      writeOptionalId(json, fieldName, record.getId());
    }
  }

  public static void writeOptionalUuid(JsonGenerator json, String fieldName, UUID nullable) throws IOException {
    if (nullable != null) {
      json.writeStringField(fieldName, nullable.toString());
    }
  }

  /**
   * False is never written, so readers must treat a missing field as false, as the two-argument
   * readBoolean does.
   */
  public static void writeOptionalBoolean(JsonGenerator json, String fieldName, boolean value) throws IOException {
    if (value) {
      json.writeBooleanField(fieldName, true);
    }
  }

  public static void writeOptionalBoolean(JsonGenerator json, String fieldName, BooleanSupplier nullable) throws IOException {
    if (nullable != null && nullable.getAsBoolean()) {
      json.writeBooleanField(fieldName, true);
    }
  }

  /**
   * An empty collection still produces an empty array; the collection must not be null.
   */
  public static void writeIdList(JsonGenerator json, String arrayFieldName, TIntCollection list) throws IOException {
    json.writeArrayFieldStart(arrayFieldName);
    TIntIterator it = list.iterator();
    while (it.hasNext()) {
      json.writeNumber(it.next());
    }
    json.writeEndArray();
  }

  /**
   * The supplier is called once and must not return null.
   */
  public static void writeIdList(JsonGenerator json, String arrayFieldName, Supplier<? extends TIntCollection> idListSupplier) throws IOException {
    json.writeArrayFieldStart(arrayFieldName);
    TIntIterator it = idListSupplier.get().iterator();
    while (it.hasNext()) {
      json.writeNumber(it.next());
    }
    json.writeEndArray();
  }

  /**
   * A null or empty collection omits the field, so readIdList returns null rather than an empty
   * list for it.
   */
  public static void writeOptionalIdList(JsonGenerator json, String arrayFieldName, Supplier<? extends TIntCollection> idListSupplier) throws IOException {
    TIntCollection collection = idListSupplier.get();
    if (collection != null && !collection.isEmpty()) {
      json.writeArrayFieldStart(arrayFieldName);
      TIntIterator it = collection.iterator();
      while (it.hasNext()) {
        json.writeNumber(it.next());
      }
      json.writeEndArray();
    }
  }

  public static void writeDecimal(JsonGenerator json, String fieldName, BigDecimal nullable) throws IOException {
    if (nullable != null) {
      json.writeNumberField(fieldName, nullable);
    } else {
      json.writeNullField(fieldName);
    }
  }

  /**
   * Uses the enum constant's name, not its toString.
   */
  public static void writeOptionalText(JsonGenerator json, String fieldName, Enum<?> value) throws IOException {
    if (value != null) {
      json.writeStringField(fieldName, value.name());
    }
  }

  /**
   * An empty string is left out just like null, so "" written here reads back as null.
   */
  public static void writeOptionalText(JsonGenerator json, String fieldName, CharSequence text) throws IOException {
    if (text != null && text.length() > 0) {
      json.writeStringField(fieldName, text.toString());
    }
  }

  public static void writeOptionalText(JsonGenerator json, String fieldName, Supplier<String> text) throws IOException {
    if (text != null) {
      writeOptionalText(json, fieldName, text.get());
    }
  }

  /**
   * Only string nodes count: a number 5 or a boolean yields null, not converted text.
   */
  public static String readText(JsonNode nd, String fieldName) {
    final JsonNode f = nd.get(fieldName);
    return (f != null && f.isTextual()) ? f.textValue() : null;
  }

  /**
   * isInt is false for values beyond int range or with a fraction, so 3000000000 or 1.5 read as 0,
   * as does a missing field or JSON null.
   */
  public static int readId(JsonNode nd, String fieldName) {
    final JsonNode f = nd.get(fieldName);
    return (f != null && f.isInt()) ? f.intValue() : 0;
  }

  public static int readInt(JsonNode nd, String fieldName) {
    final JsonNode f = nd.get(fieldName);
    return (f != null && f.isInt()) ? f.intValue() : 0;
  }

  /**
   * Returning null lets callers tell a missing field apart from an explicit 0.
   */
  public static Integer readNullableId(JsonNode nd, String fieldName) {
    final JsonNode f = nd.get(fieldName);
    return (f != null && f.isInt()) ? Integer.valueOf(f.intValue()) : null;
  }

  /**
   * Non-numeric elements become 0 through intValue, so ["a", 3, 3] yields the set {0, 3};
   * duplicates collapse and order is lost.
   */
  public static TIntSet readIdSet(JsonNode nd, String fieldName) {
    final JsonNode f = nd.get(fieldName);
    if (f != null && f.isArray()) {
      final TIntSet set = new TIntHashSet(f.size());
      for (JsonNode element : f) {
        set.add(element.intValue());
      }
      return set;
    } else {
      return null;
    }
  }

  /**
   * Keeps array order and duplicates, unlike readIdSet.
   */
  public static TIntList readIdList(JsonNode nd, String fieldName) {
    final JsonNode f = nd.get(fieldName);
    if (f != null && f.isArray()) {
      final TIntArrayList list = new TIntArrayList(f.size());
      for (JsonNode element : f) {
        list.add(element.intValue());
      }
      return list;
    } else {
      return null;
    }
  }

  public static List<UUID> readUuidList(JsonNode nd, String fieldName) {
    final JsonNode f = nd.get(fieldName);
    if (f != null && f.isArray()) {
      List<UUID> list = new ArrayList<>(f.size());
      for (JsonNode element : f) {
        String text = element.isTextual() ? element.textValue() : null;
        // The length check is cheaper than the regex and rejects most bad input first; rejected
        // elements are dropped silently, so the list can be shorter than the array.
        if (text != null && text.length() == 36 && CommonIO.UUID_STRING_PATTERN.matcher(text).matches()) {
          list.add(UUID.fromString(text));
        }
      }
      return list;
    } else {
      return null;
    }
  }

  /**
   * A JSON 5000000000 gives 5000000000L, while "5" or 1.5 gives 0L.
   */
  public static long readLongId(JsonNode nd, String fieldName) {
    final JsonNode f = nd.get(fieldName);
    // Only nodes that hold an int or a long pass.
    return (f != null && (f.isInt() || f.isLong())) ? f.longValue() : 0L;
  }

  /**
   * Node kinds are tried in order; text such as "1.5", a big integer node or a boolean yields
   * null.
   */
  public static BigDecimal readDecimal(JsonNode nd, String fieldName) {
    final JsonNode f = nd.get(fieldName);
    if (f != null) {
      if (f.isBigDecimal()) {
        return f.decimalValue();
      } else if (f.isLong()) {
        return new BigDecimal(f.longValue());
      } if (f.isInt()) {
        return new BigDecimal(f.intValue());
      } if (f.isDouble()) {
        // valueOf goes through Double.toString, so 0.1 becomes 0.1 rather than the long binary
        // expansion the BigDecimal(double) constructor would give.
        return BigDecimal.valueOf(f.doubleValue());
      } if (f.isFloat()) {
        // The float widens to double first, so 0.1f becomes 0.10000000149011612.
        return BigDecimal.valueOf(f.floatValue());
      } else {
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Three states: true, false, or null when the field is missing or not a boolean.
   */
  public static Boolean readNullableBoolean(JsonNode nd, String fieldName) {
    final JsonNode f = nd.get(fieldName);
    return (f != null && f.isBoolean()) ? Boolean.valueOf(f.booleanValue()) : null;
  }

  /**
   * Missing, null and non-boolean fields all read as false.
   */
  public static boolean readBoolean(JsonNode nd, String fieldName) {
    final JsonNode f = nd.get(fieldName);
    return f != null && f.isBoolean() && f.booleanValue();
  }

  public static boolean readBoolean(JsonNode nd, String fieldName, boolean defaultValue) {
    final JsonNode f = nd.get(fieldName);
    // The default applies only when the field is absent; {"x": null} with a default of true still
    // returns false.
    if (f == null) {
      return defaultValue;
    } else {
      return f.isBoolean() && f.booleanValue();
    }
  }

  public static LocalDate readLocalDate(JsonNode nd, String fieldName) {
    final String text = readText(nd, fieldName);
    // Empty text counts as missing; text not in yyyy-MM-dd form throws DateTimeParseException.
    return (text != null && !text.isEmpty()) ? LocalDate.parse(text) : null;
  }

  public static LocalTime readLocalTime(JsonNode nd, String fieldName) {
    final String text = readText(nd, fieldName);
    // Accepts HH:mm as well as the HH:mm:ss output of writeLocalTime; other text throws
    // DateTimeParseException.
    return (text != null && !text.isEmpty()) ? LocalTime.parse(text) : null;
  }

  public static TLongIntMap readLongIntMap(final JsonNode nd, String fieldName) {
    final JsonNode f = nd.get(fieldName);
    // A missing field or a JSON null (not an ObjectNode) gives null rather than an empty map.
    if (!(f instanceof ObjectNode)) {
      return null;
    }
    final TLongIntHashMap map = new TLongIntHashMap(f.size());
    final ObjectNode o = (ObjectNode) f;
    for (Iterator<String> it = o.fieldNames(); it.hasNext(); ) {
      final String n = it.next();
      // Keys must be decimal long text, or NumberFormatException is thrown; a non-int value reads
      // as 0, so {"12": 3, "7": "x"} maps 12 to 3 and 7 to 0.
      map.put(Long.parseLong(n, 10), readId(o, n));
    }
    return map;
  }
}
