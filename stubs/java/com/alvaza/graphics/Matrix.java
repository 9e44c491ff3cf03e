package com.alvaza.graphics;

/**
 * Stand-in for the maker's native-backed Matrix of its closed graphics layer: the platform
 * android.graphics.Matrix under the package name the SDK imports.
 */
public class Matrix extends android.graphics.Matrix {
    public Matrix() {
        super();
    }
}
