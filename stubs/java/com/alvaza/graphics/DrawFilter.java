package com.alvaza.graphics;

/**
 * Stand-in for the maker's native-backed DrawFilter of its closed graphics layer: the platform
 * android.graphics.DrawFilter under the package name the SDK imports.
 */
public class DrawFilter extends android.graphics.DrawFilter {
    public DrawFilter() {
        super();
    }
}
