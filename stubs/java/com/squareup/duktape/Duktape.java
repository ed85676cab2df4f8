// Stand-in for duktape-android's Duktape (its engine is native code for Android only): the same
// members, running the JavaScript in Rhino.
package com.squareup.duktape;

import java.io.Closeable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

public final class Duktape implements Closeable {
    private final ContextFactory factory = new ContextFactory();
    private ScriptableObject scope;

    private Duktape() {
        scope = factory.call(cx -> cx.initStandardObjects());
    }

    public static Duktape create() {
        return new Duktape();
    }

    /** Runs the script; gives a String, Double, Boolean or null, as Duktape does. */
    public synchronized Object evaluate(String script) {
        // A closed instance throws IllegalStateException here, whereas duktape-android throws
        // NullPointerException.
        if (scope == null) throw new IllegalStateException("closed");
        return factory.call(cx -> {
            cx.setOptimizationLevel(-1);
            Object result = cx.evaluateString(scope, script, "?", 1, null);
            if (result == null || result instanceof Undefined || result == Scriptable.NOT_FOUND) return null;
            if (result instanceof Boolean) return result;
            if (result instanceof Number) return ((Number) result).doubleValue();
            return Context.toString(result);
        });
    }

    /** Makes a global object whose functions call the methods of the Java interface. */
    public synchronized <T> void set(String name, Class<T> type, T object) {
        // Only this check is kept: duktape-android also rejects an interface that extends another
        // or overloads a method name, while here a later overload replaces an earlier one of the
        // same name.
        if (!type.isInterface()) throw new UnsupportedOperationException("Only interfaces can be bound");
        factory.call(cx -> {
            NativeObject bound = new NativeObject();
            for (Method method : type.getMethods()) {
                bound.put(method.getName(), bound, new BaseFunction() {
                    @Override
                    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                        Class<?>[] types = method.getParameterTypes();
                        Object[] javaArgs = new Object[types.length];
                        for (int i = 0; i < types.length; i++) {
                            Object arg = i < args.length ? args[i] : Undefined.instance;
                            javaArgs[i] = arg instanceof Undefined || arg == null ? null : Context.jsToJava(arg, types[i]);
                            if (javaArgs[i] == null && types[i].isPrimitive()) javaArgs[i] = Context.jsToJava(0, types[i]);
                        }
                        try {
                            return Context.javaToJS(method.invoke(object, javaArgs), scope);
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            throw Context.throwAsScriptRuntimeEx(e);
                        }
                    }
                });
            }
            ScriptableObject.putProperty(scope, name, bound);
            return null;
        });
    }

    @Override
    public synchronized void close() {
        scope = null;
    }
}
