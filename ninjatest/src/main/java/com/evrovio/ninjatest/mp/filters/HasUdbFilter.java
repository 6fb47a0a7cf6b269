package com.evrovio.ninjatest.mp.filters;

import com.evrovio.ninjatest.TargetCache;
import com.evrovio.ninjatest.TargetConfig;

// This filter matches targets that have a udb
public class HasUdbFilter extends TargetFilter {
 
   /**
    * Matches whenever the udb is not null; its content is not inspected.
    */
   @Override
   public boolean metBy(TargetConfig target, String realm, TargetCache repo) {
      if (target.getUdb() == null)
         return false;
      else
         return true;
   }
}
