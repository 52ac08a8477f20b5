// Stand-in for the Optimizely SDK's LiveVariable: a named value an experiment could set; here it
// is always its default.
package com.optimizely.Variable;

public final class LiveVariable<T> {
    private final String name;
    private final T defaultValue;

    public LiveVariable(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public T get() {
        return defaultValue;
    }
}
