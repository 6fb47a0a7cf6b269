/*
 * A named response field that is exported to XML and rebuilt from parsed properties. Its xpath
 * comes from the FieldXpathsUsi lookup keyed by the name, and its importance is ranked from the
 * name. Equality and hashing both use the name alone.
 */
package com.evrovio.ninjatest.mp.explain;

import com.evrovio.ninjatest.Exportable;

import java.io.IOException;

public class ResponseField extends Exportable {
   
   public static final int IMPORTANCE_LOW = 0;
   public static final int IMPORTANCE_MEDIUM = 2;
   public static final int IMPORTANCE_HIGH = 5;
   
   public static final String objectName = "responseField";
   private String name;

   
   public ResponseField() {}
   
   public ResponseField(String name){
      // Trimming makes " title " and "title" equal, and a null name throws here.
      this.name = name.trim();
   }

   
   public String getName() {
      return name;
   }
   
   public String getXpath(){
      return FieldXpathsUsi.get(name);
   }
   public String toString(){
      return name + " (" + (getXpath() != null ? getXpath() : "no xpath") + ")";
   }
   
   public static boolean isCheckedField(String fieldName){
      return FieldXpathsUsi.has(fieldName);
   }
   
   public int getImportance(){
      return getImportance(name);
   }
   
   /**
    * Only "title" ranks high (5), and "author" and "url" rank medium (2). Any other name ranks low
    * (0), including case variants such as "Title".
    */
   private int getImportance(String fieldName){
      if (fieldName.equals("title"))
         return IMPORTANCE_HIGH;
      else if (fieldName.equals("author") || fieldName.equals("url"))
         return IMPORTANCE_MEDIUM;
      else
         return IMPORTANCE_LOW;
   }
   
   public void streamToXmlFile(){
      try {
         fieldBegin(objectName, ElementType.obj);
         xmlField("name", getName());      
         fieldEnd(objectName);
      }
      catch (IOException ioe){ ioe.printStackTrace();}
   }
   public void addObject(Object object){
      throw new UnsupportedOperationException("Cannot add objects to ResponseField");
   }
   public void addProperty(String name, String content){
      // Unlike the constructor, a name set this way is not trimmed.
      if (name.equals("name"))
         this.name = content;
   }
   
   public boolean equals(Object o){
      if (o instanceof ResponseField && this.getName().equals(((ResponseField)o).getName()))
         return true;
      return false;
   }
   public int hashCode(){
      return getName().hashCode();
   }
   
}
