/*
 * Stand-in for the libxposed API's XposedModule, which no registry serves here: the base class of a
 * module, whose hooks go into XposedFramework's table.
 */
package io.github.libxposed.api;

import java.lang.reflect.Method;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    @Override
    public HookBuilder hook(Method method) {
        return hooker -> XposedFramework.add(method, hooker);
    }
}
