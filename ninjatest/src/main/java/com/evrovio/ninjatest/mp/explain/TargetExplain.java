/*
 * Holds a target's database name, title and Capabilities, and answers feature questions by
 * scanning the Capabilities lists. An instance is built either by the constructor or by a parser
 * calling addProperty and addObject. Every query method dereferences capabilities, so it must be
 * set before any of them runs. streamToXmlFile writes an "explain" element with database and
 * title, then nests the Capabilities' own XML before closing the element.
 */
package com.evrovio.ninjatest.mp.explain;

import com.evrovio.ninjatest.Exportable;
import com.evrovio.ninjatest.utils.Utils;

import java.io.IOException;
import java.util.List;

public class TargetExplain extends Exportable {
   
   private String database;
   private String title;  
   
   private Capabilities capabilities;

   
   public TargetExplain(){}
  
   
   public TargetExplain(String database, String title, Capabilities capabilities){
      this.database = database;
      this.title = title;
      this.capabilities = capabilities;
   }
   
   
   public String getDatabase(){
      return database;
   }
   
   public String getTitle(){
      return title;
   }
   
   public Capabilities getCapabilities(){
      return capabilities;
   }
   
   public List<Index> getIndices(){
      return capabilities.getIndices();
   }
   
   /**
    * Compares prefix and name joined by a dot, ignoring case, so "dc.Title" finds an index with
    * prefix "dc" and name "title". It returns the first match, or null when none matches.
    */
   public Index getIndex(String prefixedName){
      for (Index index : capabilities.getIndices()){
         if ((index.getPrefix() + "." + index.getName()).equalsIgnoreCase(prefixedName))
            return index;
      }
      return null;
   }
	
	public List<ResponseField> getResponseFields(){
	   return capabilities.getResponseFields();
	}
	
	public List<Support> getSupports(){
	   return capabilities.getSupports();
	}
	
	public List<Support> getBooleans(){
      return capabilities.getBooleans();
   }
	
	public boolean dateRangeStartSupported(){
	   for (Support support : capabilities.getDateRangeLimiters()){
	      // The match is case sensitive, unlike isOrSupported, and a limiter whose support is null
	      // throws here.
	      if (support.getSupport().equals("start"))
	         return true;
	   }
	   return false;
	}
	public boolean dateRangeEndSupported(){
      for (Support support : capabilities.getDateRangeLimiters()){
         if (support.getSupport().equals("end"))
            return true;
      }
      return false;
   }
	
	public boolean isOrSupported(){
      for (Support support : capabilities.getBooleans()){
         // Ignores case, so "OR" or "Or" in the booleans list also counts.
         if (support.getSupport().equalsIgnoreCase("or"))
            return true;
      }
      return false;
   }
	
	public String toString(){
	   StringBuilder str = new StringBuilder("");
	   str.append("Database [" + getDatabase() + "], " +
	              "Title [" + getTitle() + "] " + Utils.newline() +
	              getCapabilities());
	   
	   return str.toString();
	}
	
	
	public void streamToXmlFile(){
	   try {
         fieldBegin("explain", ElementType.obj);
         xmlField("database", getDatabase());
         xmlField("title", getTitle());
      
         capabilities.streamToXmlFile();
         fieldEnd("explain");
      } catch(IOException ioe){ ioe.printStackTrace(); }
	}
	
   public void addProperty(String name, String content) {
      if (name.equals("database"))
         database = content;
      else if (name.equals("title"))
         title = content;
   }
   
   public void addObject(Object object){
      // Any object other than Capabilities is rejected, and a second Capabilities replaces the
      // first.
      if (object instanceof Capabilities)
         capabilities = (Capabilities)object;
      else
         throw new UnsupportedOperationException("Cannot add object of type " + object.getClass() + " to SruTargetExplained");
   }
}
