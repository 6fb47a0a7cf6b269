/*
 * Base for target filters: metBy decides whether a target, in a given realm and cache, passes.
 */
package com.evrovio.ninjatest.mp.filters;

import com.evrovio.ninjatest.TargetCache;
import com.evrovio.ninjatest.TargetConfig;

public abstract class TargetFilter  {
	
	
public abstract boolean metBy(TargetConfig target, String realm, TargetCache cache);
 

}
