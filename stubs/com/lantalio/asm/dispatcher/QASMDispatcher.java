/** Stand-in for the host app's bytecode-hook dispatcher (outside code; see README). */
package com.lantalio.asm.dispatcher;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Calls routed through the hook layer. The last argument describes the call:
 * "Class|method|[param types]|return type|flag". Flag 0 calls that method on target with the other
 * arguments; flag 1 marks a method entry hook and calls nothing.
 */
public class QASMDispatcher {

    public static Object dispatchVirtualMethod(Object target, Object... args) {
        String[] desc = ((String) args[args.length - 1]).split("\\|");
        if (!"0".equals(desc[4])) {
            return null;
        }
        try {
            ClassLoader loader = target.getClass().getClassLoader();
            String types = desc[2].substring(1, desc[2].length() - 1).trim();
            String[] names = types.isEmpty() ? new String[0] : types.split("\\s*,\\s*");
            Class<?>[] paramTypes = new Class<?>[names.length];
            for (int i = 0; i < names.length; i++) {
                paramTypes[i] = toClass(names[i], loader);
            }
            Method method = Class.forName(desc[0], false, loader).getMethod(desc[1], paramTypes);
            return method.invoke(target, Arrays.copyOf(args, args.length - 1));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Class<?> toClass(String name, ClassLoader loader) throws ClassNotFoundException {
        if (name.endsWith("[]")) {
            Class<?> component = toClass(name.substring(0, name.length() - 2), loader);
            return Array.newInstance(component, 0).getClass();
        }
        switch (name) {
            case "boolean": return boolean.class;
            case "byte": return byte.class;
            case "char": return char.class;
            case "short": return short.class;
            case "int": return int.class;
            case "long": return long.class;
            case "float": return float.class;
            case "double": return double.class;
            default: return Class.forName(name, false, loader);
        }
    }
}
