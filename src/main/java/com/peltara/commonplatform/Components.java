package com.peltara.commonplatform;

/**
 * Static registry: {@link #from(Class)} returns the installed provider's object for a component
 * interface.
 */
public final class Components {
    private static volatile ComponentProvider componentProvider;

    private Components() {
    }

    public static void setComponentProvider(ComponentProvider provider) {
        componentProvider = provider;
    }

    public static <T> T from(Class<T> componentClass) {
        ComponentProvider provider = componentProvider;
        if (provider == null) {
            throw new IllegalStateException("No component provider registered");
        }
        return provider.get(componentClass);
    }
}
