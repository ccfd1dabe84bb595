package com.peltara.androidcommons.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.peltara.shaded.slf4j.Logger;
import com.peltara.shaded.slf4j.LoggerFactory;

import java.util.Collection;

import javax.inject.Inject;

/**
 * Class to enable/disable components.
 */
public class ComponentUtils {
    public final Context context;
    public final Logger logger = LoggerFactory.getLogger(ComponentUtils.class);

    @Inject
    public ComponentUtils(Context context) {
        this.context = context;
    }

    /**
     * Determines whether a component is explicitly disabled
     *
     * @param componentClass the Class of the component to be enabled or disabled
     * @return true if the component is explicitly disabled, false otherwise
     */
    public boolean isComponentExplicitlyDisabled(Class<?> componentClass) {
        PackageManager packageManager = context.getPackageManager();
        int componentStatus = packageManager
                .getComponentEnabledSetting(new ComponentName(context, componentClass));
        // A component left at COMPONENT_ENABLED_STATE_DEFAULT, which follows the manifest, is
        // neither explicitly disabled nor explicitly enabled, so both checks return false for it.
        return componentStatus == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || componentStatus == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER || componentStatus == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
    }

    /**
     * Determines whether a component is explicitly enabled
     *
     * @param componentClass the Class of the component to be enabled or disabled
     * @return true if the component is explicitly enabled, false otherwise
     */
    public boolean isComponentExplicitlyEnabled(Class<?> componentClass) {
        PackageManager packageManager = context.getPackageManager();
        int componentStatus = packageManager
                .getComponentEnabledSetting(new ComponentName(context, componentClass));
        // Only the explicit ENABLED state counts. A component enabled through the manifest but
        // never changed at runtime still returns false here.
        return componentStatus == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * Sets whether a component is enabled or disabled
     *
     * @param componentClass the Class of the component to be enabled or disabled
     * @param enableComponent if true, component should be enabled, if false, it should be disabled
     * @throws java.lang.SecurityException
     */
    public void setEnableComponent(Class<?> componentClass, boolean enableComponent) {
        logger.debug("Enable sub component: {}", componentClass.getSimpleName());
        PackageManager packageManager = context.getPackageManager();
        // Disabling always writes DISABLED, never DISABLED_USER or DISABLED_UNTIL_USED, though
        // isComponentExplicitlyDisabled accepts all three.
        int newStatus = enableComponent ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        try {
            // DONT_KILL_APP keeps the app process alive when the state changes. An
            // IllegalArgumentException is only logged, so the caller is not told. A
            // SecurityException is not caught.
            packageManager.setComponentEnabledSetting(new ComponentName(context, componentClass),
                    newStatus, PackageManager.DONT_KILL_APP);
        } catch (IllegalArgumentException e) {
            logger.warn("Failed to "
                    + (enableComponent ? "enable" : "disable")
                    + " class: "
                    + componentClass.getSimpleName()
                    + " with: "
                    + e.getMessage(),
                    e);
        }
    }

    /**
     * Sets whether a collection of components is enabled or disabled
     *
     * @param componentClasses the Collection of the component to be enabled or disabled
     * @param enableComponents if true, components should be enabled, if false, they should be disabled
     * @throws java.lang.SecurityException
     */
    public void setEnableComponent(Collection<Class<?>> componentClasses, boolean enableComponents) {
        // Components are changed one at a time, so an exception part way through leaves the
        // earlier ones already changed. An empty collection does nothing.
        for (Class<?> componentClass : componentClasses) {
            setEnableComponent(componentClass, enableComponents);
        }
    }
}
