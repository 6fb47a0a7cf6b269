package com.evrovio.ninjatest;

/**
 * An object from class implementing importable can be imported from an XML file.
 *
 */
public interface Importable {

	/**
	 * Creates a property of an object from the content of an XML element
	 * @param name name of the property
	 * @param content value of of the property
	 */
	public void addProperty(String name, String content);

	/**
	 * Add a reference to a given object
	 * @param object object to add
	 */
	public void addObject(Object object);
}
