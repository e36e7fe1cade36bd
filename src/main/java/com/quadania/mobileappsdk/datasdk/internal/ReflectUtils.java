package com.quadania.mobileappsdk.datasdk.internal;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Chained reflective calls: reflect(className).method(name, args)...get(). A method is called
 * statically while the chain holds a class, and on the object otherwise.
 */
public class ReflectUtils {
    /**
     * The class whose public methods the next step searches.
     */
    private final Class<?> type;
    /**
     * The receiver of the next call; null means only static methods qualify.
     */
    private final Object object;

    private ReflectUtils(Class<?> type, Object object) {
        this.type = type;
        this.object = object;
    }

    public static ReflectUtils reflect(String className) throws ClassNotFoundException {
        return new ReflectUtils(Class.forName(className), null);
    }

    public ReflectUtils method(String name, Object... args) throws ReflectiveOperationException {
        // Takes the first public method, inherited ones included, whose name and argument count
        // match; overloads with the same count are not told apart by type, so getMethods' order
        // decides.
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length
                    && (object != null || Modifier.isStatic(method.getModifiers()))) {
                Object result = method.invoke(object, args);
                // A null result keeps the declared return type with no object, so a further step
                // can call only static methods on it.
                return new ReflectUtils(result == null ? method.getReturnType() : result.getClass(), result);
            }
        }
        // Also thrown when the only matches are instance methods and there is no object to call
        // them on.
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    @SuppressWarnings("unchecked")
    public <T> T get() {
        return (T) object;
    }
}
