package com.peltara.sdkcoresecurity.internal;

import com.peltara.commonplatform.ComponentProvider;

/**
 * Hands out the parts of the SDK's component root: a per-mode override registered for the
 * requested class first, else the root itself when it implements that class.
 */
public class SdkComponentProvider implements ComponentProvider {
    public final SdkCoreSecurityComponentImpl component;

    public SdkComponentProvider(SdkCoreSecurityComponentImpl component) {
        this.component = component;
    }

    @Override
    public <T> T get(Class<T> componentClass) {
        Object override = component.modeDependencies.get(componentClass);
        if (override != null) {
            return componentClass.cast(override);
        }
        if (componentClass.isInstance(component)) {
            return componentClass.cast(component);
        }
        throw new IllegalArgumentException("No component for " + componentClass.getName());
    }
}
