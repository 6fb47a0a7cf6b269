/*
 * Matches targets whose udb has no entry in the cache under the "production" realm; the realm
 * argument is ignored.
 */
package com.evrovio.ninjatest.mp.filters;

import com.evrovio.ninjatest.TargetCache;
import com.evrovio.ninjatest.TargetConfig;

public class NotInProduction extends TargetFilter {
 
   
   public NotInProduction(){}
   
   
   @Override
   public boolean metBy(TargetConfig target, String realm, TargetCache repo) {
      
      if (repo.getTargetByUdbAndRealm(target.getUdb(), "production") == null)
         return true;
      return false;
   }
}
