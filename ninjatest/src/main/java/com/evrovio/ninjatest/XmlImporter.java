/*
 * Reads an exported results XML file with SAX and rebuilds objects in a TargetCache. For each
 * element, ExportedElement is built from its local name and its "ty" and "class" attributes, and
 * that decides whether it is an object, a property or info. Object elements are created on start
 * and attached on end, either to the enclosing object or, at top level, to the cache. Property
 * text goes to the innermost open object, and info text goes to the cache. Two stacks track the
 * open elements and the open objects, and a map holds the live object for each element name.
 */
package com.evrovio.ninjatest;

import java.io.IOException;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlImporter extends DefaultHandler {
  private static Logger logger = Logger.getLogger(XmlImporter.class);
  /**
   * Every open element, innermost on top; characters() appends text to the top element.
   */
  private Stack<ExportedElement> currentElements = new Stack<ExportedElement>();
  /**
   * Only the open object elements, so the top is the owner of any property being closed.
   */
  private Stack<ExportedElement> currentObjectElements = new Stack<ExportedElement>();
  /**
   * One live object per element name (for example "target", "inst", "result"); a new element of
   * the same name replaces the previous entry, so lookups depend on nested objects having
   * different names.
   */
  private Map<String,Importable> currentObjectsMap = new TreeMap<String,Importable>();
  /**
   * Kept across calls, so running the importer on a second file adds to the same cache.
   */
  private TargetCache targetCache = new TargetCache();
  private XMLReader xmlReader = null;
  
  
  
  public XmlImporter() {
    try {
      initSax();
    } catch (ParserConfigurationException e) {
      System.out.println("Parser Configuration Exception: Could not initialize SAX.");
      e.printStackTrace();
    } catch (SAXException e) {
      System.out.println("SAX exception: Could not initialize SAX.");
      e.printStackTrace();
    }   
  }
  
  private void initSax() throws ParserConfigurationException, SAXException {
    SAXParserFactory spf = SAXParserFactory.newInstance();
    // Namespace awareness makes the parser fill localName, which startElement uses as the element
    // name.
    spf.setNamespaceAware(true);
    // do not resolve external entities or DTDs
    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    SAXParser saxParser = spf.newSAXParser();
    xmlReader = saxParser.getXMLReader();
    xmlReader.setContentHandler(this);
  }
  
  /**
   * The file name is passed as an InputSource system ID, and the parser resolves it as a URI or
   * path. The elapsed time is logged in seconds.
   */
  public TargetCache run(String fileName) throws SAXException, IOException {
    long startimp=System.currentTimeMillis();
    xmlReader.parse(new InputSource(fileName));
    long endimp=System.currentTimeMillis();
    logger.info("Imported results from " + fileName + " in " + ((endimp - startimp) / 1000.0) + " seconds.");
    return targetCache;
  }
  
  /**
   * The object is created at its start tag so that properties and child objects met before its end
   * tag have a target.
   */
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    ExportedElement exportedElement = new ExportedElement(localName, atts.getValue("ty"), atts.getValue("class"));
    currentElements.push(exportedElement);
    if (exportedElement.isObject()) {
     currentObjectElements.push(exportedElement);
     instantiateCurrentObject(exportedElement);
    }
  }
  
  /**
   * SAX may deliver one element's text in several chunks, so the chunks are appended; text inside
   * object elements is dropped.
   */
  public void characters(char[] ch, int start, int length) throws SAXException {
    String data = new String(ch, start, length);
    ExportedElement currentElement = currentElements.peek();
    if (currentElement.isProperty() || currentElement.isInfo()) {
      currentElement.addTextContent(data);
    }
  }
  
  /**
   * Popping the element stack before finishing means a closing object must be popped from the
   * object stack too, so that its parent is on top when it is attached.
   */
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    ExportedElement exportedElement = currentElements.pop();
    if (exportedElement.isObject()) {
      currentObjectElements.pop();
      finishObjectElement(exportedElement);
    } else if (exportedElement.isProperty()) {
      finishPropertyElement(exportedElement);
    } else if (exportedElement.isInfo()) {
      finishInfoElement(exportedElement);
    }
  }
  
  private void instantiateCurrentObject(ExportedElement object) {
    Importable obj = object.getImportable();
    currentObjectsMap.put(object.name, obj);
  }
  
  private Importable getCurrentObject(String name) {
    return currentObjectsMap.get(name);
  }
 
  /**
   * With the object stack empty the closed object was top level and goes to the cache; otherwise
   * it is added as a child of the object now on top.
   */
  private void finishObjectElement(ExportedElement object) {
    if (currentObjectElements.isEmpty()) {
      targetCache.addObject(getCurrentObject(object.name));
    } else {
      ExportedElement parentObject = currentObjectElements.peek();
      getCurrentObject(parentObject.name).addObject(getCurrentObject(object.name));
    }
  }
  
  /**
   * Properties outside any object are only reported on standard output.
   */
  private void finishPropertyElement(ExportedElement property) {
    if (! currentObjectElements.isEmpty()) {
      ExportedElement owner = currentObjectElements.peek();
      getCurrentObject(owner.name).addProperty(property.name, property.getTextContent());
    } else {
      System.out.println("Not handling: " + property.name);
    }
  }
  
  private void finishInfoElement(ExportedElement info) {
    targetCache.addProperty(info.name, info.getTextContent());
  }
}
