/*
 * Shared instances of the filters, exposed as public static fields named after their classes, so
 * callers can write Filters.FailedMajor.metBy(...).
 */
package com.evrovio.ninjatest.mp.filters;

public class Filters {

   public static FailedMajor           FailedMajor           = new FailedMajor();
   public static FailedAccess          FailedAccess          = new FailedAccess();
   public static BaseFilter            BaseFilter            = new BaseFilter();
   public static EmptyFilter           EmptyFilter           = new EmptyFilter();
   public static ZeroHitsMajor         ZeroHitsMajor         = new ZeroHitsMajor();
   public static SecondaryErrors       SecondaryErrors       = new SecondaryErrors();
   public static PassedAllEssentials   PassedAllEssentials   = new PassedAllEssentials(); 
   public static NoResultsCollected    NoResultsCollected    = new NoResultsCollected();
   /**
    * Unlike the other fields, this one is named HasUdb rather than after its class.
    */
   public static HasUdbFilter          HasUdb                = new HasUdbFilter();

 

} // class
