/*
 * Receives an output width and height plus the editor they apply to.
 */
package com.alvaza.internal.editor.modal;

import com.alvaza.internal.editor.EnhanceVideoEditor;

public interface RectangleOutputApplier {
	/**
	 * @hide
	 */
	void applyOutputRectangle(final int width, final int height, EnhanceVideoEditor enhanceVideoEditor);
}
