/*
 * Matches targets whose major test result in the given realm exists and failed.
 */
package com.evrovio.ninjatest.mp.filters;

import com.evrovio.ninjatest.TargetCache;
import com.evrovio.ninjatest.TargetConfig;
import com.evrovio.ninjatest.mp.SruTestResultSet;

public class FailedMajor extends TargetFilter {
   
   protected String realm = "";
   
   @Override
   public boolean metBy(TargetConfig target, String realm, TargetCache repo) {
      SruTestResultSet set = new SruTestResultSet(target.getTestResults(realm));
      // A missing major result does not match.
      if (set.getMajorResult() == null || ! set.getMajorResult().failed())
         return false;
      return true;   
   }
}
