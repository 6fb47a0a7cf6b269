package com.evrovio.ninjatest;

import com.evrovio.ninjatest.mp.MpRequestException;
import com.evrovio.ninjatest.utils.XmlUtils;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Warnings and errors from an SRU response.
 */
public class SruDiagnostics extends Exportable  {
	public static final String objectName  = "sruDiagnostics";
	/**
	 * These paths are evaluated from the response root element.
	 */
	public static String uriXPath = "zs:diagnostics/diag:diagnostic/diag:uri";
	public static String messageXPath = "zs:diagnostics/diag:diagnostic/diag:message";
	public static String detailsXPath = "zs:diagnostics/diag:diagnostic/diag:details"; 

	/**
	 * Holds the diagnostic URI.
	 */
	private String code = ""; //or uri
	private String message = "";
	private String details = "";

	/**
	 * Creates an empty object.
	 */
	public SruDiagnostics(){};

	/**
	 * Creates a diagnostic object.
	 * @param code uri identifying the diagnostic (e.g. "info:srw/diagnostic/1/1")
	 * @param message name of the diagnostic
	 * @param details optional details
	 */
	public SruDiagnostics(String code, String message, String details) {
		setCode(code);
		setMessage(message);
		setDetails(details);
	}

	/**
	 * Creates a diagnostic object from an SRU response document.
	 * @param sruResponse response document
	 * @throws MpRequestException if the response does not contain diagnostics, or
	 * an XPath expression cannot be evaluated on the sruResponse document.
	 */
	public SruDiagnostics(Document sruResponse) throws MpRequestException {
		// Only the presence of zs:diagnostics is checked. The three texts are then read by path
		// from the root, not from that element.
		Element root = sruResponse.getDocumentElement();
		try {
			Element diagnosticsElement = (Element)XmlUtils.getNode(root, "zs:diagnostics");
			if (diagnosticsElement == null) {
				throw new MpRequestException("Cannot create SruDiagnostics object with the given SRU reponse.");
			}
			else {
				setCode(XmlUtils.getText(root, uriXPath));
				setMessage(XmlUtils.getText(root, messageXPath));
				setDetails(XmlUtils.getText(root, detailsXPath));
			}
		} catch (XPathExpressionException e) {
			// XPath failures are wrapped so callers handle a single exception type.
			throw new MpRequestException("XPath error while retrieving SRU diagnostics.", e);
		}
	}
	
	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}
	/**
	 * @param code the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}
	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}
	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	/**
	 * @return the details
	 */
	public String getDetails() {
		return details;
	}
	/**
	 * @param details the details to set
	 */
	public void setDetails(String details) {
		this.details = details;
	}

	/**
	 * Empty code, message or details are skipped by xmlField. On import, such a field keeps its ""
	 * default.
	 */
	public void streamToXmlFile() {
		try { 
			fieldBegin(objectName, ElementType.obj);
			xmlField("code", getCode());
			xmlField("message", getMessage());
			xmlField("details", getDetails());
			fieldEnd(objectName);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * A diagnostic has no child objects, so any nested object during import throws.
	 */
	public void addObject(Object object) {
		throw new UnsupportedOperationException("Cannot add objects to a SruDiagnostics") ;
	}

	/**
	 * Unknown property names are ignored.
	 */
	public void addProperty(String name, String content){
		if (name.equals("code")) {
			setCode(content);
		}
		else if (name.equals("message")) {
			setMessage(content);
		}
		else if (name.equals("details")) {
			setDetails(content);
		}
	}
}
