// Stand-in for the Optimizely SDK (A/B testing): no experiment runs, so a live variable always
// gives its default value.
package com.optimizely;

import com.optimizely.Variable.LiveVariable;

public final class Optimizely {
    private Optimizely() {
    }

    public static LiveVariable<Integer> integerVariable(String name, int defaultValue) {
        return new LiveVariable<Integer>(name, defaultValue);
    }
}
