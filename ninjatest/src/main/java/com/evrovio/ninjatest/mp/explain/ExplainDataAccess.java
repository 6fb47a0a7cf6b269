/*
 * Fetches an SRU Explain document over HTTP through the inherited getDocument and turns it into a
 * TargetExplain. The public method handles the fetch and a missing document; the private overload
 * walks the explain element with XPath. In that walk, response fields are split into checked and
 * unchecked lists, supports become type/text pairs, and each index is built through IndexFactory.
 * All of these go into a Capabilities object. A null result means no document was found, the
 * document had no explain element, or an XPath or DOM error occurred.
 */
package com.evrovio.ninjatest.mp.explain;

import com.evrovio.ninjatest.data.DataAccessException;
import com.evrovio.ninjatest.data.HttpDataAccess;
import com.evrovio.ninjatest.utils.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * There isn't anything particular here that you couldn't do through the generic dataAccess object
 * HttpDataAccess, but there are a few useful methods here for fetching and processing SRU Explain records.
 */
public class ExplainDataAccess extends HttpDataAccess {

    private static Logger logger = Logger.getLogger(ExplainDataAccess.class);

    /**
     * This method will try to fetch a SRU Explain DOM and turn the content into a TargetExplain object
     *
     * @param targetExplainUri
     * @throws com.evrovio.ninjatest.data.DataAccessException
     *
     */
    public TargetExplain getTargetExplain(String targetExplainUri) throws DataAccessException {
        logger.debug("Getting Explain record by: " + targetExplainUri);
        Document explainRecord = getDocument(targetExplainUri);

        // A missing document is logged and gives null rather than an exception. A
        // DataAccessException from getDocument still propagates to the caller.
        if (explainRecord != null) {
            return getTargetExplain(explainRecord);
        } else {
            logger.error("Could not find SRU Explain record for UDB " +
                    targetExplainUri);
            return null;
        }
    }

    private TargetExplain getTargetExplain(Document explainDom) {
        TargetExplain targetExplain = null;
        Element docElement = explainDom.getDocumentElement();
        try {
            // Only the first explain element in the first record is used. If there is none, the
            // method returns null without logging.
            Element explain = (Element) XmlUtils.getNode(docElement, "zs:records/zs:record/zs:recordData/:explain");
            if (explain != null) {
                // Get basic properties
                String database = XmlUtils.getText(explain, "./:serverInfo/:database/text()");
                String title = XmlUtils.getText(explain, "./:databaseInfo/:title/text()");
                // Get all response fields
                NodeList fields = XmlUtils.getNodeList(explain,
                        "./:recordInfo/:recordSyntax/:elementSet/:field/@name");

                // Add all response fields to list
                List<ResponseField> responseFields = new ArrayList<ResponseField>();
                List<ResponseField> uncheckedResponseFields = new ArrayList<ResponseField>();

                // ResponseField.isCheckedField decides which list each field goes to. Both lists
                // keep the order in which the fields appear in the document.
                for (int i = 0; i < fields.getLength(); i++) {
                    String fieldName=fields.item(i).getNodeValue();
                    ResponseField field = new ResponseField(fieldName);
                    if(ResponseField.isCheckedField(fieldName))
                        responseFields.add(field);
                    else
                        uncheckedResponseFields.add(field);
                }

                // Get all supported operators
                NodeList supportsNodes = XmlUtils.getNodeList(explain, "./:configInfo/:supports");
                List<Support> supports = new ArrayList<Support>();
                for (int i = 0; i < supportsNodes.getLength(); i++) {
                    Element supportsElement = (Element) supportsNodes.item(i);
                    // For example, a supports element with type "sort" and text "title" becomes a
                    // Support of type "sort" and value "title". Capabilities.getSortFields later
                    // selects it by that type.
                    Support support = new Support(supportsElement.getAttribute("type"), supportsElement.getTextContent());
                    supports.add(support);
                }
                // Get all the supported indices
                NodeList indexNodes = XmlUtils.getNodeList(explain, "./:indexInfo/:index");
                List<Index> indices = new ArrayList<Index>();
                for (int i = 0; i < indexNodes.getLength(); i++) {
                    // The map name's set attribute becomes the prefix and its text becomes the
                    // name. IndexFactory uses both to choose the index subclass.
                    Element indexElement = (Element) indexNodes.item(i);
                    String idxTitle = XmlUtils.getText(indexElement, "./:title/text()");
                    String idxPrefix = XmlUtils.getText(indexElement, "./:map/:name/@set");
                    String idxName = XmlUtils.getText(indexElement, "./:map/:name/text()");
                    Index index = IndexFactory.getIndex(idxTitle, idxPrefix, idxName);
                    indices.add(index);
                }
                // Populate the capabilities object and set it to pass up.
                Capabilities capabilities = new
                        Capabilities(indices, responseFields, supports);
                        capabilities.setUncheckedResponseFields(uncheckedResponseFields);
                targetExplain = new TargetExplain(database, title, capabilities);
            }
        } catch (XPathExpressionException e) {
            // Both error paths log the pretty-printed document and fall through to return null.
            logger.error("XPath error when extracting content from Explain record: " + e);
            logger.error(e.getStackTrace());
            logger.error("The error occurred for explain document " + XmlUtils.prettyPrint(explainDom));
        } catch (DOMException e) {
            logger.error("DOM error when extracting content from Explain record: " + e);
            logger.error(e.getStackTrace());
            logger.error("The error occurred for explain document " + XmlUtils.prettyPrint(explainDom));
        }
        return targetExplain;
    }
}
