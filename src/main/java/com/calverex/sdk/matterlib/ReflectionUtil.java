/*
 * Lists the names of public interface default methods that the given class does not override, as
 * getMethods reports them.
 */
package com.calverex.sdk.matterlib;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class ReflectionUtil {
    private ReflectionUtil() {
    }

    /**
     * Names of the interface default methods that the class leaves to its interfaces, that is,
     * does not implement itself.
     */
    public static List<String> getMethodNames(Class<?> type) {
        List<String> names = new ArrayList<>();
        for (Method method : type.getMethods()) {
            if (method.isDefault() && method.getDeclaringClass().isInterface()) {
                // An overloaded default method adds its name once per overload, so the list can
                // hold duplicates.
                names.add(method.getName());
            }
        }
        return names;
    }
}
