/*
 * Holds a named username and password and trims each value as it is set. streamToXmlFile writes
 * the three fields through the Exportable helpers, and addProperty rebuilds them from the same
 * element names, so the written and read names must stay in step.
 */
package com.evrovio.ninjatest.utils;

import com.evrovio.ninjatest.Exportable;

import java.io.IOException;

public class Credentials extends Exportable
{
  public static final String objectName = "credentials";

  private String name;

  private String username;

  private String password;

  /**
   * @return name
   */
  public String getName()
  {
    return name;
  }

  /**
   * @param name
   */
  public void setName(String name)
  {
    // Calling trim on a null value throws NullPointerException, so every setter needs a non-null
    // value.
    this.name = name.trim();
  }

  /**
   * @return username
   */
  public String getUsername()
  {
    return username;
  }

  /**
   * @param username
   */
  public void setUsername(String username)
  {
    this.username = username.trim();
  }

  /**
   * @return password
   */
  public String getPassword()
  {
    return password;
  }

  /**
   * @param password
   */
  public void setPassword(String password)
  {
    this.password = password.trim();
  }

  @Override
  public String toString()
  {
    // The password is left out of this text.
    return "'" + getName() + "' (" + getUsername() + ")";
  }

  @Override
  public void streamToXmlFile()
  {
    try {
      fieldBegin(objectName, ElementType.obj);
      xmlField("name", getName());
      xmlField("userName", getUsername());
      xmlField("password", getPassword());
      fieldEnd(objectName);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void addProperty(String name, String content)
  {
    // These names match those written in streamToXmlFile; any other name throws.
    if (name.equals("name"))
      setName(content);
    else if (name.equals("userName"))
      setUsername(content);
    else if (name.equals("password"))
      setPassword(content);
    else throw new UnsupportedOperationException("Cannot set a property of the name " + name
        + " on Credentials.");
  }

  @Override
  public void addObject(Object object)
  {
    throw new UnsupportedOperationException("Cannot set any child objects on Credentials");
  }
}
