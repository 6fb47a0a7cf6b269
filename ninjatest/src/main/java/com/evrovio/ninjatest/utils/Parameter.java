/*
 * Describes one command-line option, whose value falls back to its default when none was given.
 * Ordering is by name alone, so a TreeSet keeps one Parameter per name.
 */
package com.evrovio.ninjatest.utils;

public class Parameter implements Comparable<Parameter> {
  private String name = "";
  /**
   * The single-argument constructor leaves the option taking a value and mandatory.
   */
  private boolean binary = true;
  private boolean mandatory = true;
  private String value = null;
  private String defaultValue = null;
  private String description = "-";

  public Parameter(String name) {
    this.name = name;
  }

  public Parameter(String name, boolean mandatory, String defaultValue, boolean binaryOp, String description) {
    this.name = name;
    binary = binaryOp;
    // A null default or description keeps the field defaults of null and "-".
    if (defaultValue != null) {
      this.defaultValue = defaultValue;
    }
    this.mandatory = mandatory;
    if (description != null) {
      this.description = description;
    }
  }

  public String getName() {
    return name;
  }

  public boolean isBinary() {
    return binary;
  }

  public boolean isMandatory() {
    return mandatory;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getValue() {
    if (value != null)
      return value;
    return defaultValue;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  public boolean isSet() {
    // An empty string counts as defined but not set, so a mandatory option given "" fails the
    // mandatory check.
    return getValue() != null && getValue().length() > 0;
  }

  public boolean isDefined() {
    return getValue() != null;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public String toString() {
    return "Parameter [" + getName() + "] set to [" + getValue() + "]";
  }

  @Override
  public int compareTo(Parameter arg) {
    // Comparing by name alone means two parameters with the same name are equal for sorting.
    return getName().compareTo(arg.getName());
  }

}
