package com.evrovio.ninjatest;

import com.evrovio.ninjatest.utils.Utils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Base for objects written as indented XML to one static writer. setWriter must be called before
 * any export. The writer and the indent depth are shared by every instance.
 */
public abstract class Exportable implements Importable {

	public enum ElementType{container, obj, txt, bool, date, info};

	public static String TRUE = "T";
	public static String FALSE = "F";
	public static String newline = System.getProperty("line.separator");

	/**
	 * Nesting depth. fieldBegin raises it and fieldEnd lowers it, so each begin needs a matching
	 * end.
	 */
	public static int currentIndent = 0;
	private static BufferedWriter out = null;

	//******** Export methods ***********

	public abstract void streamToXmlFile();
	
	/**
	 * Creates an XML field 
	 * @see Importable
	 * @param tag XML element name for the field
	 * @param content XML element value for the field
	 * @throw IOException if writing to the buffered writer fails
	 */
	protected void xmlField(String tag, String content) throws IOException {
		// Null or empty content writes nothing, so the element is missing from the output.
		if (content != null && content.length() > 0) {
			out.write(indent() + "<" + tag + ">" + escape(content) + "</" + tag + ">" + newline);
		}
	}

	/**
	 * Creates an XML field 
	 * @see Importable
	 * @param tag XML element name for the field
	 * @param content XML element value for the field
	 * @param elementType type of the given element
	 * @throw IOException if writing to the buffered writer fails
	 */
	protected void xmlField(String tag, String content, ElementType elementType) throws IOException {
		if (content != null && content.length() > 0) {
			out.write(indent() + "<" + tag + " ty=\"" + elementType + "\">" + escape(content) + "</" + tag + ">" + newline);
		}
	}

	protected String escape(String content) {
		// "&" is replaced first so the "&" added by "&lt;" and "&gt;" is not escaped again. For
		// example, "a<b&c" becomes "a&lt;b&amp;c".
		if (content.indexOf('&') > -1 || content.indexOf('<') > -1 || content.indexOf('>') > -1 ) {
			content = content.replaceAll("&", "&amp;");
			content = content.replaceAll("<", "&lt;");
			content = content.replaceAll(">", "&gt;");
		}
		return content;
	}
	
	/**
	 * Creates an XML field containing a boolean value
	 * @see Importable
	 * @param tag XML element name for the field
	 * @param content Boolean value for the field
	 * @throw IOException if writing to the buffered writer fails
	 */
	protected void xmlField(String tag, boolean content) throws IOException {
		xmlField(tag, content?TRUE:FALSE, ElementType.bool);
	}


	/**
	 * Creates an XML field containing a date value
	 * @see Importable
	 * @param tag XML element name for the field
	 * @param content Date value for the field
	 * @throw IOException if writing to the buffered writer fails
	 */
	protected void xmlField(String tag, Date content) throws IOException {
		xmlField(tag, Utils.dateFormat.format(content), ElementType.date);
	}

	
	protected void fieldBegin(String tag, ElementType elementType) throws IOException {
		out.write(indent() + "<" + tag + " ty=\"" + elementType + "\" " + 
				(elementType.equals(ElementType.obj)? "class=\"" + getClass().getName() + "\"" : "" ) + ">" + newline);
		currentIndent++;
	}

	protected void fieldEnd(String tag) throws IOException {
		currentIndent--;
		out.write(indent() + "</" + tag + ">" + newline);
	}

	/**
	 * One space per level. A negative depth, or one longer than the space string, makes substring
	 * throw.
	 */
	private String indent() {
		String str = "                                                                              ";
		return str.substring(0,currentIndent);
	}

	public static void setWriter(BufferedWriter out) {
		Exportable.out = out;
	}

	public static void writeDeclaration() throws IOException {
		// Declares UTF-8, so the writer passed to setWriter should encode UTF-8 to match.
		out.write(
				"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>" + newline);
	}
}
