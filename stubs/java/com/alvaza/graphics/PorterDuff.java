package com.alvaza.graphics;

/**
 * Stand-in for the maker's native-backed PorterDuff of its closed graphics layer: the platform
 * android.graphics.PorterDuff under the package name the SDK imports.
 */
public class PorterDuff extends android.graphics.PorterDuff {
    public PorterDuff() {
        super();
    }
}
