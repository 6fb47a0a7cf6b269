/*
 * Matches targets whose major result passed with hits and whose secondary checks all came out
 * clean.
 */
package com.evrovio.ninjatest.mp.filters;

import com.evrovio.ninjatest.TargetCache;
import com.evrovio.ninjatest.TargetConfig;
import com.evrovio.ninjatest.mp.SruTestResultSet;
import com.evrovio.ninjatest.mp.explain.DefaultIndex;
import com.evrovio.ninjatest.mp.explain.ResponseField;

public class PassedAllEssentials extends TargetFilter {
 
   
   @Override
   public boolean metBy(TargetConfig target, String realm, TargetCache repo) {
      
      SruTestResultSet set = new SruTestResultSet(target.getTestResults(realm));
      // Every condition must hold: the major result passed with more than zero hits, no
      // high-importance advertised field is counted missing (checked with 0.9), no sub-result
      // failed, and no GOOD- or BEST-confidence sub-result returned zero hits.
      if (set.getMajorResult() != null && 
          set.getMajorResult().passed() &&  
          set.getMajorResult().getHitCount() > 0 &&
          set.getMajorResult().countAdvertisedFieldsMissing(ResponseField.IMPORTANCE_HIGH, 0.9) == 0 &&
          set.getFailedSubResults().size() == 0 && 
          set.getZeroHitsSubResults(
             DefaultIndex.CONFIDENCE_GOOD, 
             DefaultIndex.CONFIDENCE_BEST).size() == 0)
      return true;
      return false;
   }
}
