// Stand-in for the maker's bytecode-instrumentation dispatcher (not on any registry).
// sig is "owner|method|[param types]|return type|flag". Flag 1 is a probe at the start of a
// listener and does nothing here; flag 0 performs the named call on the receiver by reflection.
package com.lantalio.asm.dispatcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class QASMDispatcher {

    public static Object dispatchVirtualMethod(Object receiver, Object arg, String sig) {
        return dispatch(receiver, sig, arg);
    }

    public static Object dispatchVirtualMethod(Object receiver, Object arg1, Object arg2, String sig) {
        return dispatch(receiver, sig, arg1, arg2);
    }

    private static Object dispatch(Object receiver, String sig, Object... args) {
        String[] parts = sig.split("\\|");
        if (!"0".equals(parts[4])) {
            return null;
        }
        String params = parts[2].substring(1, parts[2].length() - 1);
        String[] names = params.isEmpty() ? new String[0] : params.split(",\\s*");
        try {
            Class<?>[] types = new Class<?>[names.length];
            for (int i = 0; i < names.length; i++) {
                types[i] = typeOf(names[i].trim());
            }
            Method method = findMethod(receiver.getClass(), parts[1], types);
            method.setAccessible(true);
            return method.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(sig, e);
        }
    }

    private static Method findMethod(Class<?> cls, String name, Class<?>[] types) throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, types);
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }

    private static Class<?> typeOf(String name) throws ClassNotFoundException {
        switch (name) {
            case "int": return int.class;
            case "long": return long.class;
            case "boolean": return boolean.class;
            case "float": return float.class;
            case "double": return double.class;
            default: return Class.forName(name);
        }
    }
}
