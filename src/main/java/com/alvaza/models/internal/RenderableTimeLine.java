/*
 * Time line that can also draw its content onto a canvas at a given time.
 */
package com.alvaza.models.internal;

import com.alvaza.graphics.Canvas;
import com.alvaza.models.AEFragmentInfo;

public interface RenderableTimeLine extends AEFragmentInfo.TimeLine {

    void render(Canvas canvas, float time);

    float getDuration();

}
