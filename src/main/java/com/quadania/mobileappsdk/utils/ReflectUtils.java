package com.quadania.mobileappsdk.utils;

/** Reflective creation: reflect(className).newInstance().get(). */
public class ReflectUtils {
    private final Class<?> type;
    private final Object object;

    private ReflectUtils(Class<?> type, Object object) {
        this.type = type;
        this.object = object;
    }

    public static ReflectUtils reflect(String className) throws ClassNotFoundException {
        return new ReflectUtils(Class.forName(className), null);
    }

    /** A new object of the class, made by its no-argument constructor. */
    public ReflectUtils newInstance() throws ReflectiveOperationException {
        Object created = type.getDeclaredConstructor().newInstance();
        return new ReflectUtils(type, created);
    }

    @SuppressWarnings("unchecked")
    public <T> T get() {
        return (T) object;
    }
}
