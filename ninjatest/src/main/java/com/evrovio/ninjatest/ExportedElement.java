/*
 * Holds one XML element read from an exported file: its name, its type (defaulting to txt), an
 * optional class name, and, for txt, bool and info elements, a buffer that collects text. For obj
 * elements getImportable creates an instance of the named class by reflection.
 */
package com.evrovio.ninjatest;

/**
 * Xml element representing exported data
 */
public class ExportedElement {
	String name = null;
	String type = "";
	String className = null;
	StringBuilder textContent = null;
	
	public ExportedElement(String name, String type) {
		this(name, type, null);
	}

	public ExportedElement(String name, String type, String className) {
		this.name = name;
		this.type = (type==null) ? "txt" : type; //type = "txt" fits wells with "container" too
		// Only property and info elements get a text buffer, and addTextContent and getTextContent
		// use it.
		if (isProperty() || isInfo()) {
			textContent = new StringBuilder("");
		}
		if (className != null) {
			this.className = className;
		}
	}
	
	public boolean isObject() {
		return type.equals("obj");
	}
	
	public boolean isProperty() {
		return type.equals("txt") || type.equals("bool");
	}
	
	public boolean isContainer() {
		return type.equals("container");
	}
	
	public boolean isInfo() {
		return type.equals("info");
	}
	
	public Importable getImportable() {
		if (isObject()) {
			try {
				Class cl = Class.forName(className);
				// Needs a public no-argument constructor; any failure is printed and null is
				// returned.
				return (Importable)cl.getConstructor().newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public String toString() {
		return name + " (" + type + ")";
	}
	
	public void addTextContent(String text) {
		textContent.append(text);
	}
	
	public String getTextContent() {
		return textContent.toString();
	}
}
