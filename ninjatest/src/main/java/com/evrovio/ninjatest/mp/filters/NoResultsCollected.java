/*
 * Matches targets that have no major test result in the realm, or whose major result recorded an
 * exception.
 */
package com.evrovio.ninjatest.mp.filters;

import com.evrovio.ninjatest.TargetCache;
import com.evrovio.ninjatest.TargetConfig;
import com.evrovio.ninjatest.mp.SruTestResultSet;

public class NoResultsCollected extends TargetFilter {

 
   @Override
   public boolean metBy(TargetConfig target, String realm, TargetCache repo) {
      
      SruTestResultSet set = new SruTestResultSet(target.getTestResults(realm));
      // Whether the result passed or failed makes no difference here.
      if (set.getMajorResult() == null || set.getMajorResult().hasException())
         return true;
      return false;
   }
}
