/*
 * Matches targets whose major test result failed with a diagnostic that points to an access
 * problem, such as authentication, authorization, timeouts, connection failures or blocked
 * clients.
 */
package com.evrovio.ninjatest.mp.filters;

import com.evrovio.ninjatest.TargetCache;
import com.evrovio.ninjatest.TargetConfig;
import com.evrovio.ninjatest.mp.SruTestResultSet;

import java.util.Arrays;
import java.util.List;

public class FailedAccess extends TargetFilter {

   /**
    * Each phrase is matched case sensitively as a substring of the diagnostic details. The list is
    * static, so every instance shares it.
    */
   public static List<String> matchPhrases = Arrays.asList(
       new String[] {
           "Authentication System error",
           "Authentication Error",
           "Authentication failure",
           "Authentication failed",
           "Your institution is not authorized",
           "ZOOM 10007 Timeout",
           "Too many concurrent users",
           "ZOOM 10000 Connect failed",
           "Access to specified database denied",
           "client IP is blocked"
       }
   );
   

   @Override
   public boolean metBy(TargetConfig target, String realm, TargetCache repo) {
      
      SruTestResultSet set = new SruTestResultSet(target.getTestResults(realm));
      // A missing major result, or one that did not fail, never counts as an access failure.
      if (set.getMajorResult() == null || ! set.getMajorResult().failed())
         return false;
      
      for (String matchPhrase : matchPhrases){
         if (set.getMajorResult().getSruDiagnostics()
             .getDetails().contains(matchPhrase))
            return true;
      }
      return false;
   }
}
