package com.zalverex.sciflyui.thememanager.util;

/**
 * Constants shared by the theme manager.
 */
public class Constant {

    /**
     * Default local file of a theme package, in the device's cache folder.
     */
    public static final String CACHE_PATH = "/cache/theme.zip";
}
