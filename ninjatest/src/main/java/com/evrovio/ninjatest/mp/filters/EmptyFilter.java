/*
 * Accepts every target regardless of realm or cache.
 */
package com.evrovio.ninjatest.mp.filters;

import com.evrovio.ninjatest.TargetCache;
import com.evrovio.ninjatest.TargetConfig;

// this filter matches everything, no question!
public class EmptyFilter extends TargetFilter {
 
   /**
    * All three arguments are ignored, so nulls are accepted as well.
    */
   @Override
   public boolean metBy(TargetConfig target, String realm, TargetCache repo) {
      return true;
   }
}
