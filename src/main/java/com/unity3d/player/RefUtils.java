package com.unity3d.player;

import java.lang.reflect.Field;

/**
 * Reflection helper.
 */
public final class RefUtils {

    /**
     * The field declared by the class itself under that name; throws NoSuchFieldException when it
     * has none.
     */
    public static Field getField(Class<?> clazz, String name) throws NoSuchFieldException {
        return clazz.getDeclaredField(name);
    }
}
