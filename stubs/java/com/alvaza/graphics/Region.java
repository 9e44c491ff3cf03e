package com.alvaza.graphics;

/**
 * Stand-in for the maker's native-backed Region of its closed graphics layer: the platform
 * android.graphics.Region under the package name the SDK imports.
 */
public class Region extends android.graphics.Region {
    public Region() {
        super();
    }
}
