/*
 * Holds a type/support string pair, exported to XML as a "support" object and rebuilt by a parser
 * through addProperty; it accepts no child objects.
 */
package com.evrovio.ninjatest.mp.explain;

import com.evrovio.ninjatest.Exportable;

import java.io.IOException;

public class Support extends Exportable {
   
   public static final String objectName = "support";
   
   String type;
   String support;   
   
   public Support(){}
   
   public Support(String type, String support){
      this.type = type;
      this.support = support;
   }
   
   public String getType(){
      return type;
   }
   
   public String getSupport(){
      return support;
   }
   
   public String toString(){
      // Joins type and support with a colon, so an unset field prints as "null".
      return type + ":" + support;
   }
   public void streamToXmlFile(){
      try {
         fieldBegin(objectName, ElementType.obj);
         xmlField("type", getType());
         xmlField("support", getSupport());
         fieldEnd(objectName);
      }
      catch (IOException ioe){ ioe.printStackTrace ();}
   }
   
   public void addObject(Object object){
      throw new UnsupportedOperationException("Cannot add objects to ResponseField");
   }
   
   public void addProperty(String name, String content){
      // Property names other than "type" and "support" are ignored, and a repeated name overwrites
      // the earlier value.
      if (name.equals("type"))
         this.type = content;
      else if (name.equals("support"))
         this.support = content;
   }
   
   

}
