/*
 * Parses XML text into namespace-aware DOM documents, evaluates XPath against their elements and
 * prints documents back as indented text. Each thread gets its own XPath object from a
 * ThreadLocal. All of them share one NamespaceContext that reads a fixed static prefix map, so
 * expressions use those prefixes without declaring them. Parse failures become unchecked
 * IllegalStateException. The XPath methods pass XPathExpressionException on to the caller, and
 * prettyPrint turns errors into a message string.
 */
package com.evrovio.ninjatest.utils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM and XPath helpers. XPath expressions are evaluated with the prefixes zs (SRW), diag (SRW
 * diagnostics), md (MODS), id (ninjatest's record extensions) and the empty prefix for ZeeRex
 * Explain, as in ":explain".
 */
public class XmlUtils
{
  public static final String NS_ZS = "http://www.loc.gov/zing/srw/";
  public static final String NS_DIAG = "http://www.loc.gov/zing/srw/diagnostic/";
  public static final String NS_MODS = "http://www.loc.gov/mods/v3";
  public static final String NS_ID = "http://evrovio.com/ninjatest/id/";
  public static final String NS_ZEEREX = "http://explain.z3950.org/dtd/2.0/";

  /**
   * Filled once in the static block and private, so it never changes afterwards, and the namespace
   * context can read it from any thread without locking.
   */
  private static final Map<String, String> namespaces = new HashMap<String, String>();
  static {
    namespaces.put("zs", NS_ZS);
    namespaces.put("diag", NS_DIAG);
    namespaces.put("md", NS_MODS);
    namespaces.put("id", NS_ID);
    namespaces.put(XMLConstants.DEFAULT_NS_PREFIX, NS_ZEEREX);
  }

  private static final NamespaceContext namespaceContext = new NamespaceContext()
  {
    public String getNamespaceURI(String prefix)
    {
      // A prefix that is not in the map gets the empty namespace URI rather than null, as the
      // NamespaceContext contract asks for unbound prefixes.
      return namespaces.containsKey(prefix) ? namespaces.get(prefix) : XMLConstants.NULL_NS_URI;
    }

    public String getPrefix(String namespaceURI)
    {
      // This is a linear scan. Each URI in the map is distinct, so at most one entry can match,
      // and an unknown URI falls through to null.
      for (Map.Entry<String, String> entry : namespaces.entrySet()) {
        if (entry.getValue().equals(namespaceURI))
          return entry.getKey();
      }
      return null;
    }

    public Iterator<String> getPrefixes(String namespaceURI)
    {
      String prefix = getPrefix(namespaceURI);
      // The iterator holds zero or one prefix, because no URI here is bound to two.
      return prefix == null ? Collections.<String>emptyIterator() : Collections.singletonList(prefix).iterator();
    }
  };

  // XPath objects are not thread-safe, and testers run in several threads.
  private static final ThreadLocal<XPath> xpaths = new ThreadLocal<XPath>()
  {
    // Runs on each thread's first get, so every thread's XPath already has the shared namespace
    // context set.
    protected XPath initialValue()
    {
      XPath xpath = XPathFactory.newInstance().newXPath();
      xpath.setNamespaceContext(namespaceContext);
      return xpath;
    }
  };

  /**
   * Parses namespace-aware. Text that is not well-formed XML raises IllegalStateException.
   */
  public static Document docFromString(String xml)
  {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      // A document with a DOCTYPE is rejected and fails through the SAXException branch. A parser
      // that does not know this feature fails through ParserConfigurationException instead.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      // Reading from a StringReader means the text is already decoded, so an encoding named in the
      // XML declaration does not change how characters are read.
      return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    } catch (ParserConfigurationException e) {
      throw new IllegalStateException("Could not configure XML parser: " + e.getMessage(), e);
    } catch (SAXException e) {
      throw new IllegalStateException("Could not parse XML: " + e.getMessage(), e);
    } catch (IOException e) {
      throw new IllegalStateException("Could not read XML: " + e.getMessage(), e);
    }
  }

  public static Node getNode(Element context, String xpath) throws XPathExpressionException
  {
    // Gives the first matching node in document order, or null when nothing matches.
    return (Node) xpaths.get().evaluate(xpath, context, XPathConstants.NODE);
  }

  public static NodeList getNodeList(Element context, String xpath) throws XPathExpressionException
  {
    // Gives an empty NodeList, not null, when nothing matches.
    return (NodeList) xpaths.get().evaluate(xpath, context, XPathConstants.NODESET);
  }

  /**
   * The string value of the expression, "" where nothing matches.
   */
  public static String getText(Element context, String xpath) throws XPathExpressionException
  {
    return (String) xpaths.get().evaluate(xpath, context, XPathConstants.STRING);
  }

  /**
   * The first descendant element with the given tag name, or null.
   */
  public static Element getOneElement(Element parent, String tagName)
  {
    // getElementsByTagName matches the tag name as written, prefix included, not by namespace. It
    // searches descendants at any depth, in document order.
    NodeList elements = parent.getElementsByTagName(tagName);
    return elements.getLength() > 0 ? (Element) elements.item(0) : null;
  }

  /**
   * The text of the first descendant element with the given tag name, or null without one.
   */
  public static String getElementTextContent(Element parent, String tagName)
  {
    Element element = getOneElement(parent, tagName);
    // getTextContent joins the text of all descendants, so any nested markup is flattened into one
    // string.
    return element != null ? element.getTextContent() : null;
  }

  public static String prettyPrint(Document doc)
  {
    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      // The key is qualified with a namespace, so a transformer that does not know it ignores it
      // instead of throwing. The JDK's built-in transformer reads it as two-space indentation.
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(doc), new StreamResult(writer));
      return writer.toString();
    } catch (TransformerException e) {
      // Errors come back as text rather than an exception, so callers can log or embed the result
      // without a catch.
      return "(could not print document: " + e.getMessage() + ")";
    }
  }
}
