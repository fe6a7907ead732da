package com.fentenex.core.utility;

import android.content.Context;

/**
 * Small helpers shared by the managers.
 */
public class Utilities {

    /**
     * Reads a static field of the app's BuildConfig class (the package name of the context plus
     * ".BuildConfig"), e.g. "BASE_URL". Answers null when the class or the field is not there.
     */
    public static Object getBuildConfigValue(Context context, String fieldName) {
        try {
            Class<?> buildConfig = Class.forName(context.getPackageName() + ".BuildConfig");
            return buildConfig.getField(fieldName).get(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }
}
