package com.alvaza.recorder;

import android.graphics.Bitmap;

/**
 * Supplies a bitmap that the renderer draws over every preview frame.
 */
interface ICustomData {
    Bitmap getBmp();
}
