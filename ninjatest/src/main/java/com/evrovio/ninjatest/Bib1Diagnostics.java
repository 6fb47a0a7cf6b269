/*
 * Loads BIB-1 diagnostic codes from a semicolon-separated text file into a map keyed by the code
 * text, then turns a code into its recommended display text. loadFromTextFile must run before
 * getRecommendedDisplay can find anything; until then, and for any unknown code, the code itself
 * comes back. The inner Bib1DiagnosticCode holds one row and orders rows by number, and toString
 * uses that order to list every loaded code.
 */
package com.evrovio.ninjatest;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Mapping for the BIB-1 diagnostics from error code numbers to messages.
 */
public class Bib1Diagnostics {

   /**
    * Keys are the code text as read from the file, so the TreeMap orders them as strings ("10"
    * before "2"), and a code repeated in the file replaces the earlier entry.
    */
   Map<String,Bib1DiagnosticCode> bib1DiagnosticCodes = new TreeMap<String,Bib1DiagnosticCode>();
   public static String newline = System.getProperty("line.separator");
   
   /**
    * Returns the stored display text for a loaded code, or the input unchanged when it is null or
    * not loaded, so callers always get something to show.
    */
   public String getRecommendedDisplay(String code) {
      if (code != null && bib1DiagnosticCodes.containsKey(code))
         return bib1DiagnosticCodes.get(code).getRecommendedDisplay();
      else
         return code;
   }
   
   public void loadFromTextFile(String dataFile) {
      String fieldSeparator = ";";
      try {
         BufferedReader input =  new BufferedReader(new FileReader(dataFile));
         try {
            String line = null; //not declared within while loop
            /*
            * readLine is a bit quirky :
            * it returns the content of a line MINUS the newline.
            */
            while (( line = input.readLine()) != null){
               // StringTokenizer skips empty fields, so a line such as "5;;Bad" yields description
               // "Bad" and an empty message, and a blank line yields no code and is skipped.
               StringTokenizer tokenizer = new StringTokenizer(line, fieldSeparator);
               String code = tokenizer.hasMoreTokens()?tokenizer.nextToken():"";
               if (code.length() > 0) {
                  String descr = tokenizer.hasMoreTokens()?tokenizer.nextToken():"";
                  String messg = tokenizer.hasMoreTokens()?tokenizer.nextToken():"";
                  // A code that is not an integer makes parseInt throw NumberFormatException,
                  // which is not an IOException and so propagates out of this method.
                  bib1DiagnosticCodes.put(code, new Bib1DiagnosticCode(Integer.parseInt(code), descr, messg));
               }
            }
         }
         finally {
            // Closing in finally releases the file even when reading or parsing throws.
            input.close();
         }
      }
      catch ( IOException ex){
         ex.printStackTrace();
      }
   }

   /**
    * One row of the file; as a non-static inner class it can only be created through an enclosing
    * Bib1Diagnostics instance.
    */
   public class Bib1DiagnosticCode implements Comparable<Bib1DiagnosticCode> {
      int number;
      String description;
      String recommendedDisplay;
      
      public Bib1DiagnosticCode(int number, String description, String recommendedDisplay) {
         this.number = number;
         this.description = description;
         this.recommendedDisplay = recommendedDisplay;
      }

      /**
       * @return the number
       */
      public int getNumber() {
         return number;
      }

      /**
       * @param number the number to set
       */
      public void setNumber(int number) {
         this.number = number;
      }

      /**
       * @return the description
       */
      public String getDescription() {
         return description;
      }

      /**
       * @param description the description to set
       */
      public void setDescription(String description) {
         this.description = description;
      }

      /**
       * @return the recommendedDisplay
       */
      public String getRecommendedDisplay() {
         return recommendedDisplay;
      }

      /**
       * @param recommendedDisplay the recommendedDisplay to set
       */
      public void setRecommendedDisplay(String recommendedDisplay) {
         this.recommendedDisplay = recommendedDisplay;
      }
      
      public String toString() {
         return number + ": " + description + " - " + recommendedDisplay;
      }
      
      /**
       * Orders by the numeric code, unlike the string order of the map keys.
       */
      public int compareTo(Bib1DiagnosticCode code) {
         if (this.getNumber() > code.getNumber())
            return 1;
         else if (this.getNumber() < code.getNumber())
            return -1;
         else
            return 0;
         
      }
   }

   
   public String toString() {
      StringBuilder builder = new StringBuilder("");
      List<Bib1DiagnosticCode> codes = new ArrayList<Bib1DiagnosticCode>(bib1DiagnosticCodes.values());
      // Sorting by number gives 2, 10, 100 where the map alone would give 10, 100, 2.
      Collections.sort(codes);
      for ( Bib1DiagnosticCode code : codes) {
         // The separator comes from the line.separator system property, so line endings follow the
         // platform.
         builder.append( bib1DiagnosticCodes.get(code.getNumber() + "") + newline);
      }
      return builder.toString();
   }
}
