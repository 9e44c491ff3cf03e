package com.alvaza.graphics;

/**
 * Stand-in for the maker's native-backed Paint of its closed graphics layer: the platform
 * android.graphics.Paint under the package name the SDK imports.
 */
public class Paint extends android.graphics.Paint {
    public Paint() {
        super();
    }
}
