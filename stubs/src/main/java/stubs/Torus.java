/*
 * STAND-IN part of StandInServer: selects Torus2 records (<records><record><layer>fields) by the
 * simple queries ninjatest sends: "" (all), field==value joined by "and", optional "sortBy field".
 */
package stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class Torus {

  static List<Element> select(Document records, String query) {
    List<Element> selected = new ArrayList<Element>();
    String sortField = null;
    String condition = query == null ? "" : query.trim();
    int sortAt = condition.indexOf("sortBy ");
    if (sortAt >= 0) {
      sortField = condition.substring(sortAt + 7).trim();
      condition = condition.substring(0, sortAt).trim();
    }
    NodeList nodes = records.getElementsByTagName("record");
    for (int i = 0; i < nodes.getLength(); i++) {
      if (matches((Element) nodes.item(i), condition)) {
        selected.add((Element) nodes.item(i));
      }
    }
    if (sortField != null) {
      final String field = sortField;
      Collections.sort(selected, (a, b) -> String.valueOf(field(a, field)).compareTo(String.valueOf(field(b, field))));
    }
    return selected;
  }

  private static boolean matches(Element record, String condition) {
    if (condition.length() == 0 || condition.equals("\"\"")) {
      return true;
    }
    for (String clause : condition.split("(?i)\\s+and\\s+")) {
      int eq = clause.indexOf("==");
      if (eq < 0) {
        return false;
      }
      String value = unquote(clause.substring(eq + 2).trim());
      if (!value.equals(field(record, clause.substring(0, eq).trim()))) {
        return false;
      }
    }
    return true;
  }

  /** Drops surrounding quotes and the backslashes that escape characters inside them. */
  private static String unquote(String value) {
    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
      value = value.substring(1, value.length() - 1);
    }
    return value.replaceAll("\\\\(.)", "$1");
  }

  static String escape(String value) {
    return String.valueOf(value).replaceAll("([\\\\\"*?^])", "\\\\$1");
  }

  /** The trimmed text of the record's field, or null. */
  static String field(Element record, String name) {
    NodeList fields = record.getElementsByTagName(name);
    return fields.getLength() > 0 ? fields.item(0).getTextContent().trim() : null;
  }
}
