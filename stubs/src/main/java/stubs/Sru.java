/*
 * STAND-IN part of StandInServer: answers SRU 1.1 searchRetrieve and Explain requests the way
 * ninjatest reads them, from a target's data file (a ZeeRex explain element, MODS records and an
 * optional diagnostic that every search gives). Queries are the CQL that ninjatest builds: bare
 * words (any field), index="term", index>"year", index<"year", joined left to right by AND, OR and
 * NOT, and an optional sortBy index.
 */
package stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class Sru {
  static final String NS_ZS = "http://www.loc.gov/zing/srw/";
  static final String NS_DIAG = "http://www.loc.gov/zing/srw/diagnostic/";
  static final String NS_MODS = "http://www.loc.gov/mods/v3";
  static final String NS_ZEEREX = "http://explain.z3950.org/dtd/2.0/";

  /** The MODS element that each index this server can search looks in. */
  private static final Map<String, String> indexElements = new HashMap<String, String>();
  static {
    indexElements.put("dc.title", "title");
    indexElements.put("dc.creator", "displayForm");
    indexElements.put("dc.date", "dateIssued");
    indexElements.put("dc.subject", "topic");
    indexElements.put("bath.issn", "identifier");
    indexElements.put("bath.isbn", "identifier");
  }
  private static final Pattern year = Pattern.compile("([0-9]{4})");

  static String diagnostic(String uri, String message, String details) {
    return "<zs:searchRetrieveResponse xmlns:zs='" + NS_ZS + "' xmlns:diag='" + NS_DIAG + "'>"
        + "<zs:version>1.1</zs:version><zs:diagnostics><diag:diagnostic><diag:uri>" + xml(uri)
        + "</diag:uri><diag:message>" + xml(message) + "</diag:message><diag:details>" + xml(details)
        + "</diag:details></diag:diagnostic></zs:diagnostics></zs:searchRetrieveResponse>";
  }

  static String explain(Document target) throws Exception {
    Element explain = firstChild(target.getDocumentElement(), "explain");
    return response(1, "<zs:record><zs:recordSchema>http://explain.z3950.org/dtd/2.0/</zs:recordSchema>"
        + "<zs:recordPacking>xml</zs:recordPacking><zs:recordData>" + StandInServer.serialize(explain)
        + "</zs:recordData><zs:recordPosition>1</zs:recordPosition></zs:record>");
  }

  static String search(Document target, String query, int maximumRecords) throws Exception {
    Element failure = firstChild(target.getDocumentElement(), "diagnostic");
    if (failure != null) {
      return diagnostic(failure.getAttribute("uri"), failure.getAttribute("message"), failure.getTextContent().trim());
    }
    List<Element> records = StandInServer.childElements(target.getDocumentElement(), "mods");
    List<Element> found = new ArrayList<Element>();
    try {
      for (int i : evaluate(target, records, query)) {
        found.add(records.get(i));
      }
    } catch (UnsupportedIndex e) {
      return diagnostic("info:srw/diagnostic/1/16", "Unsupported index", e.getMessage());
    } catch (RuntimeException e) {
      return diagnostic("info:srw/diagnostic/1/10", "Query syntax error", query);
    }
    StringBuilder recordsXml = new StringBuilder();
    // Only the first maximumRecords matches are returned, and every answer starts at position 1.
    // SRU searchRetrieve also takes a startRecord parameter, which this stub has no way to
    // receive.
    for (int i = 0; i < found.size() && i < maximumRecords; i++) {
      recordsXml.append("<zs:record><zs:recordSchema>mods</zs:recordSchema><zs:recordPacking>xml</zs:recordPacking><zs:recordData>")
          .append(StandInServer.serialize(found.get(i)))
          .append("</zs:recordData><zs:recordPosition>").append(i + 1).append("</zs:recordPosition></zs:record>");
    }
    return response(found.size(), recordsXml.toString());
  }

  /** Hits for a Service Proxy search, which takes the query as keywords. */
  static long countHits(Document target, String query) {
    try {
      return evaluate(target, StandInServer.childElements(target.getDocumentElement(), "mods"), query).size();
    } catch (Exception e) {
      return 0;
    }
  }

  private static String response(int hits, String records) {
    return "<zs:searchRetrieveResponse xmlns:zs='" + NS_ZS + "'><zs:version>1.1</zs:version><zs:numberOfRecords>" + hits
        + "</zs:numberOfRecords>" + (records.length() > 0 ? "<zs:records>" + records + "</zs:records>" : "")
        + "</zs:searchRetrieveResponse>";
  }

  /** Positions of the matching records, in the sortBy order when one is given. */
  private static List<Integer> evaluate(Document target, List<Element> records, String query) throws UnsupportedIndex {
    Set<String> advertised = advertisedIndexes(target);
    Set<Integer> result = null;
    String operator = "AND";
    String sortIndex = null;
    int i = 0;
    // Each term is combined with the result so far, strictly from the left. CQL also has
    // parentheses and the PROX operator; here a parenthesis simply becomes part of a word, and
    // PROX is read as a search word.
    while (i < query.length()) {
      if (query.charAt(i) == ' ') {
        i++;
        continue;
      }
      int end = i;
      while (end < query.length() && " =<>".indexOf(query.charAt(end)) < 0) {
        end++;
      }
      String word = query.substring(i, end);
      String index = null;
      char relation = '=';
      if (end < query.length() && query.charAt(end) != ' ') {
        index = word;
        relation = query.charAt(end);
        i = end + 1;
        if (query.charAt(i) == '"') {
          end = query.indexOf('"', i + 1);
          word = query.substring(i + 1, end);
          end++;
        } else {
          end = query.indexOf(' ', i) < 0 ? query.length() : query.indexOf(' ', i);
          word = query.substring(i, end);
        }
      }
      i = end;
      if (index == null && word.matches("(?i)AND|OR|NOT")) {
        operator = word.toUpperCase();
        continue;
      }
      if (index == null && word.equals("sortBy")) {
        operator = "SORT";
        continue;
      }
      if (operator.equals("SORT")) {
        sortIndex = word;
        continue;
      }
      if (index != null && (!advertised.contains(index) || !indexElements.containsKey(index))) {
        throw new UnsupportedIndex(index);
      }
      Set<Integer> matches = new LinkedHashSet<Integer>();
      for (int r = 0; r < records.size(); r++) {
        if (matches(records.get(r), index, relation, word)) {
          matches.add(r);
        }
      }
      if (result == null) {
        result = matches;
      } else if (operator.equals("AND")) {
        result.retainAll(matches);
      } else if (operator.equals("OR")) {
        result.addAll(matches);
      } else {
        result.removeAll(matches);
      }
      operator = "AND";
    }
    List<Integer> positions = new ArrayList<Integer>(result == null ? Collections.<Integer>emptySet() : result);
    if (sortIndex != null) {
      final String element = indexElements.get(sortIndex);
      if (element == null || !advertised.contains(sortIndex)) {
        throw new UnsupportedIndex(sortIndex);
      }
      Collections.sort(positions, (a, b) -> text(records.get(a), element).compareTo(text(records.get(b), element)));
    }
    return positions;
  }

  private static boolean matches(Element record, String index, char relation, String term) {
    String text = index == null ? record.getTextContent() : text(record, indexElements.get(index));
    // This stub has only three relations. = is a case-insensitive substring test, and < and >
    // compare just the first four-digit year on each side. CQL's <=, >=, <> and word relations
    // such as any and all are not recognised.
    if (relation == '=') {
      return text.toLowerCase().contains(term.toLowerCase());
    }
    Matcher recordYear = year.matcher(text);
    Matcher termYear = year.matcher(term);
    if (!recordYear.find() || !termYear.find()) {
      return false;
    }
    int compared = recordYear.group(1).compareTo(termYear.group(1));
    return relation == '>' ? compared > 0 : compared < 0;
  }

  /** The text of all the record's MODS elements of that name, space separated. */
  private static String text(Element record, String element) {
    StringBuilder text = new StringBuilder();
    NodeList nodes = record.getElementsByTagNameNS(NS_MODS, element);
    for (int i = 0; i < nodes.getLength(); i++) {
      text.append(nodes.item(i).getTextContent().trim()).append(' ');
    }
    return text.toString();
  }

  private static Set<String> advertisedIndexes(Document target) {
    Set<String> indexes = new LinkedHashSet<String>();
    NodeList names = target.getElementsByTagNameNS(NS_ZEEREX, "name");
    for (int i = 0; i < names.getLength(); i++) {
      Element name = (Element) names.item(i);
      indexes.add(name.getAttribute("set") + "." + name.getTextContent().trim());
    }
    return indexes;
  }

  static Element firstChild(Element parent, String localName) {
    List<Element> children = StandInServer.childElements(parent, localName);
    return children.isEmpty() ? null : children.get(0);
  }

  static String xml(String text) {
    return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static class UnsupportedIndex extends Exception {
    private static final long serialVersionUID = 1L;

    UnsupportedIndex(String index) {
      super(index);
    }
  }
}
