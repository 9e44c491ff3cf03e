package com.alvaza.graphics;

/**
 * Stand-in for the maker's native-backed Path of its closed graphics layer: the platform
 * android.graphics.Path under the package name the SDK imports.
 */
public class Path extends android.graphics.Path {
    public Path() {
        super();
    }
}
