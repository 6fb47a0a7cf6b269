/*
 * Matches targets that have at least one major result, whose major result did not fail, and where
 * every test returned zero hits.
 */
package com.evrovio.ninjatest.mp.filters;

import com.evrovio.ninjatest.TargetCache;
import com.evrovio.ninjatest.TargetConfig;
import com.evrovio.ninjatest.mp.SruTestResultSet;

public class ZeroHitsMajor extends TargetFilter {

  
  @Override
  public boolean metBy(TargetConfig target, String realm, TargetCache repo) {
    
    SruTestResultSet set = new SruTestResultSet(target.getTestResults(realm));
    // A failed major result is excluded even when all tests had zero hits.
    if (set.getMajorResults() != null && set.getMajorResults().size() > 0 && 
        !set.getMajorResult().failed() && set.allTestsZeroHits())
    return true;
    return false;
  }
 
}
