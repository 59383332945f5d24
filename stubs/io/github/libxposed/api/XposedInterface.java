/*
 * Stand-in for the libxposed API's XposedInterface, which no registry serves here: only the members
 * that the module calls. Hooks go into XposedFramework's table.
 */
package io.github.libxposed.api;

import java.lang.reflect.Method;

public interface XposedInterface {
    /** The call being intercepted: its receiver, its arguments, and the rest of the chain. */
    interface Chain {
        Object proceed() throws Throwable;

        Object getArg(int index);

        Object getThisObject();
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        HookHandle intercept(Hooker hooker);
    }

    interface HookHandle {
        void unhook();
    }

    HookBuilder hook(Method method);
}
