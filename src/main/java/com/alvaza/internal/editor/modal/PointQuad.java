/*
 * Holds the four mutable corner points of a quadrilateral, can shift them together, and can pack
 * each one into a long key. The getters return the stored PointF objects themselves, so offset
 * also moves points that any caller still holds. toRange puts a point's x in the low 32 bits and
 * its y in the high 32 bits.
 */
package com.alvaza.internal.editor.modal;

import android.graphics.PointF;

import java.util.Locale;

/**
 * 四个点坐标对象. 1--2 | | 3--4
 *
 */
public class PointQuad {
	private PointF topLeft;
	private PointF topRight;
	private PointF bottomLeft;
	private PointF bottomRight;

	public PointQuad(PointF tl, PointF tr, PointF bl, PointF br) {
		this.topLeft = tl;
		this.topRight = tr;
		this.bottomLeft = bl;
		this.bottomRight = br;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Quad2: ");
		builder.append(String.format(Locale.getDefault(),
				"tl:(%f,%f),tr:(%f,%f),bl:(%f,%f),br:(%f,%f)",
				topLeft.x, topLeft.y,
				topRight.x, topRight.y,
				bottomLeft.x, bottomLeft.y,
				bottomRight.x, bottomRight.y));
		return builder.toString();
	}

	/**
	 * Changes the shared PointF instances in place rather than replacing them.
	 */
	public void offset(float tx, float ty) {
		topLeft.x += tx;
		topLeft.y += ty;
		topRight.x += tx;
		topRight.y += ty;
		bottomLeft.x += tx;
		bottomLeft.y += ty;
		bottomRight.x += tx;
		bottomRight.y += ty;
	}


	public PointF getTopLeft() {
		return topLeft;
	}

	public void setTopLeft(PointF topLeft) {
		this.topLeft = topLeft;
	}

	public PointF getTopRight() {
		return topRight;
	}

	public void setTopRight(PointF topRight) {
		this.topRight = topRight;
	}

	public PointF getBottomLeft() {
		return bottomLeft;
	}

	public void setBottomLeft(PointF bottomLeft) {
		this.bottomLeft = bottomLeft;
	}

	public PointF getBottomRight() {
		return bottomRight;
	}

    public void setBottomRight(PointF bottomRight) {
        this.bottomRight = bottomRight;
    }

    protected long getTopLeftRange() {
        return toRange(topLeft);
    }

    protected long getTopRightRange() {
        return toRange(topRight);
    }

    protected long getButtomLeftRange() {
        return toRange(bottomLeft);
    }

    protected long getButtomRightRange() {
        return toRange(bottomRight);
    }

    /**
     * Scales each coordinate by 100000 and keeps its magnitude in 30 bits, with bit 30 as the
     * sign. For example, x = -0.25 gives 25000 | 0x40000000 in the low word, and y = 0.5 gives
     * 50000 in the high word.
     */
    private long toRange(PointF onePoint) {
        try {
            long retLong = 0L;
            // The cast truncates toward zero, and the mask cuts off any magnitude above
            // 0x3fffffff.
            int ix = (int) (onePoint.x * 100000);
            if (ix < 0) {
                retLong |= ((Math.abs(ix)) & 0x3fffffff) | 0x40000000;
            } else {
                retLong |= ix & 0x3fffffff;
            }
            int iy = (int) (onePoint.y * 100000);
            if (iy < 0) {
                retLong |= (long) (((Math.abs(iy)) & 0x3fffffff) | 0x40000000) << 32;
            } else {
                retLong |= (long) (iy & 0x3fffffff) << 32;
            }

            return retLong;
        } catch (Exception e) {
            return 0;
        }
    }
}
