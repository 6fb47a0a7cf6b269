/*
 * Describes a realm by display name and identity id, with optional credentials and two flags
 * recording whether it was tested directly or indirectly. streamToXmlFile writes it as an obj
 * element through the Exportable helpers, and addProperty and addObject rebuild it from the same
 * tag names when the XML is read back, with credentials nested as a child object. Realms sort by
 * display name.
 */
package com.evrovio.ninjatest;

import com.evrovio.ninjatest.utils.Credentials;

import java.io.IOException;

public class Realm extends Exportable implements Comparable<Realm>{

  public static String objectName = "realm";
  
  private String displayName;
  private String identityId;
  private Credentials creds;
  private boolean tested = false;
  private boolean testedIndirectly = false;

  public Realm(){}
  
  public Realm(String displayName, String identityId) {
    setDisplayName(displayName);
    setIdentityId(identityId);
  }

public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public void setIdentityId(String identityId) {
    this.identityId = identityId;
  }

  public void setCredentials(Credentials creds) {
    this.creds = creds;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getIdentityId() {
    return identityId;
  }

  public Credentials getUserAccount() {
    return creds;
  }
  
  public boolean wasTested() {
    return tested;
  }

  public void setTested(boolean tested) {
    this.tested = tested;
  }

  public boolean wasTestedIndirectly() {
    return testedIndirectly;
  }

  public void setTestedIndirectly(boolean testedIndirectly) {
    this.testedIndirectly = testedIndirectly;
  }

  public int compareTo(Realm realm) {
    // Compares display names case-sensitively, so "Zeta" sorts before "alpha".
    return getDisplayName().compareTo(realm.getDisplayName());
  }

  public String toString() {
    return "'" + getDisplayName() + "' (" + getIdentityId() + ")";
  }

  public void streamToXmlFile() {
    try {
      // fieldBegin raises the shared indent and is paired with fieldEnd below; xmlField leaves out
      // a null or empty name or id, while both flags are always written as T or F.
      fieldBegin(objectName, ElementType.obj);
      xmlField("displayName", getDisplayName());
      xmlField("identityId", getIdentityId());
      if (getUserAccount() != null ) {
        // The credentials write their own element inside the realm element, which addObject
        // accepts on import.
        getUserAccount().streamToXmlFile();
      }
      xmlField("test", wasTested());
      xmlField("testInd", wasTestedIndirectly());  
      fieldEnd(objectName);
     }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void addProperty(String name, String content){
    if (name.equals("displayName")) {
      setDisplayName(content);
    }
    else if (name.equals("identityId")) {
      setIdentityId(content);
    }
    else if (name.equals("test")) {
      // Any value other than T, including F, reads as false.
      setTested(content.equals(TRUE));
    }
    else if (name.equals("testInd")) {
      setTestedIndirectly(content.equals(TRUE));
    }
  }


  public void addObject(Object object) {
    if (object instanceof Credentials) {
      setCredentials((Credentials) object);
    }
    else {
      // Credentials are the only child object a realm accepts.
      throw new UnsupportedOperationException("Cannot object of type " + object.getClass());
    }
  }

}
