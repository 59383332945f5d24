/*
 * Stand-in for the Xposed framework itself, which can only run on a device: its hook table, through
 * which the SystemUI stand-in's hooked methods run, and its loading of modules from
 * META-INF/xposed/java_init.list for the packages in META-INF/xposed/scope.list.
 */
package io.github.libxposed.api;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedFramework {
    /** The original body of a hooked method. */
    public interface Original {
        Object run() throws Throwable;
    }

    private static final Map<Method, List<XposedInterface.Hooker>> HOOKS =
            new ConcurrentHashMap<>();

    private XposedFramework() {}

    /**
     * Starts from an empty table, then instantiates each module class of java_init.list and hands
     * it the package when scope.list names it.
     */
    public static void load(XposedModuleInterface.PackageReadyParam param) throws Exception {
        HOOKS.clear();
        if (!lines("scope.list").contains(param.getPackageName())) return;
        for (String name : lines("java_init.list")) {
            ((XposedModule) Class.forName(name).getDeclaredConstructor().newInstance())
                    .onPackageReady(param);
        }
    }

    /** Looks up a method that a host class routes through {@link #call}. */
    public static Method method(Class<?> owner, String name, Class<?>... types) {
        try {
            return owner.getDeclaredMethod(name, types);
        } catch (NoSuchMethodException exception) {
            throw new IllegalStateException(exception);
        }
    }

    static XposedInterface.HookHandle add(Method method, XposedInterface.Hooker hooker) {
        List<XposedInterface.Hooker> hookers =
                HOOKS.computeIfAbsent(method, key -> new CopyOnWriteArrayList<>());
        hookers.add(hooker);
        return () -> hookers.remove(hooker);
    }

    /** Runs a call of the method through its hookers, in order, and then the original. */
    public static Object call(Method method, Object self, Original original, Object... args) {
        List<XposedInterface.Hooker> hookers = List.copyOf(HOOKS.getOrDefault(method, List.of()));
        try {
            return proceed(hookers, 0, self, original, args);
        } catch (RuntimeException | Error exception) {
            throw exception;
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }

    private static Object proceed(List<XposedInterface.Hooker> hookers, int index, Object self,
            Original original, Object[] args) throws Throwable {
        if (index == hookers.size()) return original.run();
        return hookers.get(index).intercept(new XposedInterface.Chain() {
            @Override
            public Object proceed() throws Throwable {
                return XposedFramework.proceed(hookers, index + 1, self, original, args);
            }

            @Override
            public Object getArg(int position) {
                return args[position];
            }

            @Override
            public Object getThisObject() {
                return self;
            }
        });
    }

    private static List<String> lines(String name) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                XposedFramework.class.getClassLoader()
                        .getResourceAsStream("META-INF/xposed/" + name),
                StandardCharsets.UTF_8))) {
            return reader.lines().map(String::trim).filter(line -> !line.isEmpty()).toList();
        }
    }
}
