// Stand-in for the maker's view-injection library (not on any registry): sets every @From
// field of the target and its superclasses, whatever its visibility, to root.findViewById.
package com.lantalio.framework.utils.inject;

import android.view.View;

import java.lang.reflect.Field;

public class Injector {

    public static void inject(Object target, View root) {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                From from = field.getAnnotation(From.class);
                if (from == null) {
                    continue;
                }
                View view = root.findViewById(from.value());
                if (view == null) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(target, view);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(field.toString(), e);
                }
            }
        }
    }
}
