/*
 * Screens targets by their udb and "supported" field, but only when the cache's source contains
 * "usi.evrovio.com".
 */
package com.evrovio.ninjatest.mp.filters;

import com.evrovio.ninjatest.TargetCache;
import com.evrovio.ninjatest.TargetConfig;

public class BaseFilter extends TargetFilter {

   /**
    * The two-argument form, which has no cache, matches nothing.
    */
   public boolean metBy(TargetConfig target, String realm) {
      return false;
   }


   @Override
   public boolean metBy(TargetConfig target, String realm, TargetCache repo) {
      // Only targets from a source containing "usi.evrovio.com" are checked, and targets from
      // any other source always pass.
      if (repo.getTargetSource().contains("usi.evrovio.com")){
         // A missing udb, or one that starts with "ebscoz" or ends with "content", rejects the
         // target before the supported flag is checked.
         if (target.getUdb() == null || 
             target.getUdb().startsWith("ebscoz") ||
             target.getUdb().endsWith("content"))
            return false;
         if (target.getFieldValue("supported") != null && 
                target.getFieldValue("supported").equals("1"))
            return true;
         else
            return false;
      }
      return true;
   }
}
