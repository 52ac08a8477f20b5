/*
 * Exposes one static integer live variable, SpreadDisplayVersion, with a default of 1 when no
 * experiment value applies.
 */
package com.evdedex.utility;

import com.optimizely.Optimizely;
import com.optimizely.Variable.LiveVariable;

public class OptimizelyHelper {

    public static LiveVariable<Integer> SpreadVariant = Optimizely.integerVariable("SpreadDisplayVersion", 1);

}
