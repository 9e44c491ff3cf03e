/*
 * Groups visual media objects into one ordered composite whose children share a timeline. Children
 * live in an ordered list and an id-keyed lookup. Inserts go through insertChild and removals
 * through removeChild or clearChildren; each sets or clears the child's parent and may record a
 * change in rebuildOpList. updateTimeline lays the children out in time, lists their native
 * handles in array slot 7, and lists handles of removed children in slot 8. rebuild empties slot 8
 * and forgets those children. Copies made by the copy constructor or from a parcel refill the list
 * through the same insert path.
 */
package com.alvaza.internal.editor.modal;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.alvaza.internal.editor.EnhanceVideoEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MGroup extends VisualM {
	/**
	 * Playback order of the children; updateTimeline and sort walk it in this order.
	 */
	private ArrayList<VisualM> children = new ArrayList< VisualM >();

	/**
	 * The same children keyed by getId(). It is used to reject duplicate ids and to find a child
	 * by id alone.
	 */
	private SparseArray<VisualM> childrenById = new SparseArray< VisualM >();

	/**
	 * Children taken out by removeChild or clearChildren. They stay here until rebuild clears
	 * them, and updateTimeline lists their handles in slot 8.
	 */
	private ArrayList<VisualM> removedChildren = new ArrayList< VisualM >();
	
	/**
	 * 0 means unset. getDisAspectRatio returns this value only for a group that does not have
	 * exactly one child, and only when the value is above zero.
	 */
	private float disAspectRatio = 0;
	public static final Parcelable.Creator<MGroup> CREATOR = new Parcelable.Creator<MGroup>() {
        @Override
        public MGroup createFromParcel(Parcel source) {
            return new MGroup(source);
        }

        @Override
        public MGroup[] newArray(int size) {
            return new MGroup[size];
        }
    };

	/**
	 * Unlike the List constructor, this one also sets layout mode 0.
	 */
	public MGroup(VisualM... contents) {
        ArrayList<VisualM> children = new ArrayList< VisualM >(contents.length);
        Collections.addAll(children, contents);
        addChildren(children);
        this.setLayoutMode(0);
    }

    public MGroup(List<VisualM> children) {
        addChildren(children);
    }

    /**
     * Children are appended without notification, and the timeline is laid out only when the last
     * one goes in, so n children cost one updateTimeline pass. Repeat is enabled even for a null
     * or empty list.
     */
    private void addChildren(List<VisualM> children) {
		if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                insertChild(children.get(i), this.children.size(), i == children.size() - 1, false);
            }
		}
        this.enableRepeat(true);
	}

	/**
	 * Each child is cloned and appended without a timeline pass; the single updateTimeline call
	 * afterwards lays them all out.
	 */
	public MGroup(MGroup other) {
		super(other);
		this.disAspectRatio = other.disAspectRatio;

		for (int i = 0; i < other.children.size(); i++) {
			VisualM o = (VisualM) other.children.get(i)
					.clone();

			insertChild(o, this.children.size(), false, false);
		}

		updateTimeline();

	}

	private MGroup(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public void recycle() {
		clearChildren(false);
		super.recycle();
	}

	/**
	 * Besides reporting the type, this assigns the group's id from hashCode.
	 */
	protected int getMediaObjectType() {
		this.setId(hashCode());
		return MO_TYPE_GROUP;
	}

	@Override
	public boolean setTimelineRange(int fromTime, int toTime) {
		return super.setTimelineRange(fromTime, toTime);
	}

	public boolean addChild(VisualM mediaObject) {
		return addChild(mediaObject, true);
	}

    public boolean addChild(VisualM child, VisualM anchorChild) {
        return addChild(child, anchorChild, true);
    }

    public boolean addChild(VisualM child, int index) {
        return insertChild(child, index, true, true);
    }

	public boolean addChild(VisualM mediaObject, boolean update) {
		return addChild(mediaObject, null, update);
	}

	/**
	 * With no anchor, or an anchor whose id is not in this group, the child goes to the end.
	 * Otherwise it takes the anchor's index and lands before it: [A,B,C] with anchor B becomes
	 * [A,X,B,C].
	 */
	public boolean addChild(VisualM child, VisualM anchorChild, boolean update) {
		int index = children.size();
		if (anchorChild != null) {
			VisualM anchor = childrenById.get(anchorChild.getId());
			if (anchor != null) {
				int anchorIndex = children.indexOf(anchor);
				if (anchorIndex >= 0) {
					index = anchorIndex;
				}
			}
		}
		return insertChild(child, index, update, true);
	}

    /**
     * Returns false and changes nothing for a null child, a duplicate id, or a child that already
     * has a parent group. The index is clamped into [0, size]: -3 becomes 0, and 10 with four
     * children becomes 4. Once attached, the child's own pending rebuild operations are cleared.
     */
    private synchronized boolean insertChild(VisualM child, int index, boolean update, boolean notify) {
        if (child == null) {
            return false;
        }

        if (childrenById.get(child.getId()) != null) {
            return false;
        }

		if (child.getParentGroup() != null) {
			return false;
		}

		index = Math.max(0, index);
		index = Math.min(index, children.size());

		children.add(index, child);
		childrenById.put(child.getId(), child);

		if (child instanceof MGroup && this.mergeMediaLoadEnabled()) {
			((MGroup) child).enableDelayedLoad(true);
		}

		child.setParentGroup(this);

        child.rebuildOpList.clear();

		if (update)
			updateTimeline();

        if (notify) {
            rebuildOpList.select(4L, child.getId());
        }
		return true;
	}

	/**
	 * Lookup is by id, so any object sharing a child's id removes that stored child. The removed
	 * child goes to removedChildren, and the next updateTimeline lists it in slot 8.
	 */
	public synchronized boolean removeChild(VisualM mediaObject) {
		if (mediaObject == null)
			return false;

		VisualM child = childrenById.get(mediaObject.getId());
		if (child == null)
			return false;

		childrenById.remove(mediaObject.getId());
		children.remove(child);
        removedChildren.add(child);

        child.rebuildOpList.clear();

		child.setParentGroup(null);

		updateTimeline();

        rebuildOpList.select(5L, mediaObject.getId());
		return true;
	}

	/**
	 * A child with no range yet (from and to both at most 0) is placed right after the running
	 * time. A child that already has a range keeps it and only pushes the running time up to its
	 * end. Example: unset durations 1000 and 2000 get [0,1000] and [1000,3000]. A child fixed at
	 * [500,4000] then moves the running time to 4000, and an unset 500 after it gets [4000,4500].
	 * A child placed earlier with a positive duration ends above 0, so later passes keep its range
	 * instead of closing gaps.
	 */
	private void updateTimeline() {
		native_removeArrayData(7);
        int currTime = 0;
		for (M mo : children) {

            if (mo.getTimelineFrom() <= 0 && mo.getTimelineTo() <= 0) {
                mo.setTimelineRange(currTime, mo.getDuration() + currTime);
                currTime += mo.getDuration();
            } else {
                currTime = Math.max(currTime, mo.getTimelineTo());
            }

			native_setArrayData(7, -1,
					mo.m_lNativeHandle);
		}

        setIntrinsicDuration(currTime);

		native_removeArrayData(8);
        for (M mo : removedChildren) {
            native_setArrayData(8, -1, mo.m_lNativeHandle);
        }
	}

	public void clear() {
		clearChildren(true);
	}
	
	/**
	 * Every child loses its parent and moves to removedChildren before both collections are
	 * emptied; update only decides whether a change is recorded. The timeline is not laid out
	 * again: the intrinsic duration is set to 0 and slot 7 is emptied directly.
	 */
	private synchronized void clearChildren(boolean update) {

		for (VisualM mo : children) {
			mo.setParentGroup(null);
		}

		for (int i = 0; i < childrenById.size(); i++) {
			VisualM mo = (VisualM) childrenById
					.valueAt(i);
			removedChildren.add(mo);

			mo.setParentGroup(null);
		}
        if (update) {
            rebuildOpList.select(5L);
        }

        children.clear();
		childrenById.clear();
		setIntrinsicDuration(0);
		native_removeArrayData(7);
	}

	@Override
	public synchronized MGroup rebuild(boolean nothrow) {
		super.rebuild(nothrow);
		native_removeArrayData(8);
		removedChildren.clear();
		return this;
	}
	
	/**
	 * Collections.sort is stable, so children with equal sort weight keep their relative order.
	 * Only the slot 7 handle list is refreshed; timeline ranges are not recomputed.
	 */
	public MGroup sort(){
		Collections.sort(children, new Comparator<VisualM>() {  
            @Override  
            public int compare(VisualM q1, VisualM q2) {
                if (q1.getSortWeight() > q2.getSortWeight()) {
                    return 1;
                }
                return q1.getSortWeight() < q2.getSortWeight() ? -1 : 0;
            }  
        });
		
		native_removeArrayData(7);
        for (M mo : children) {
			native_setArrayData(7, -1,
					mo.m_lNativeHandle);
		}
		
		rebuildOpList.select(6L);
		return this;
	}

	public String toString() {
		return String.format(Locale.getDefault(), "%s,gray apng path:%s,childCount(%d)",
                super.toString(),
                getGrayOrAPNGMediaFilePath(),
				getChildCount());
	}

    public VisualM getChildAt(int index) {
        if (index < 0 || index >= getChildCount()) {
            throw new IndexOutOfBoundsException("Invalid child index " + index + ", size is "
                    + getChildCount());
        }

		return children.get(index);
    }

    public int getChildCount() {
        return children.size();
    }

    /**
     * Children get the output size first. A group with zero intrinsic width or height then takes
     * the output size as its own before the base class applies it.
     */
    public void applyOutputRectangle(int vlm_width, int vlm_height, EnhanceVideoEditor videoEditor) {
        for (VisualM vmo : children) {
            vmo.applyOutputRectangle(vlm_width, vlm_height, videoEditor);
        }

		if (getIntrinsicWidth() == 0 || getIntrinsicHeight() == 0) {
			setWidth(vlm_width);
			setHeight(vlm_height);
		}

		super.applyOutputRectangle(vlm_width, vlm_height, videoEditor);
	}

    @Override
    public void setFilterType(int type) {
        // Only a top-level group passes the filter type to its children. A nested group ignores
        // the call, and this override never calls the base method.
        if (this.getParentGroup() == null) {
            for (VisualM child : children) {
                child.setFilterType(type);
            }
        }
    }

    @Override
    public void setShowRectangle(Rect showRect, Rect showRect2) {
		super.setShowRectangle(showRect, showRect2);
	}

	@Override
	public void setClipRectangle(Rect clipRect, Rect clipRect2) {
		super.setClipRectangle(clipRect, clipRect2);
	}

    public void setDisAspectRatio(float disAspectRatio) {
		this.disAspectRatio = disAspectRatio; 
	}

	@Override
	public float getDisAspectRatio(float editorRatio) {
		float ratio =  super.getDisAspectRatio(editorRatio);
		if (ratio != 0 && 0 != Float.compare(ratio, Float.NaN)) {
		    return ratio;
        }
        if (children.size() == 1) {
            return children.get(0).getDisAspectRatio(editorRatio);
        } else {
			if (disAspectRatio > 0) {
				return disAspectRatio;
			}

			{
				ArrayList<FilterHolder> vlc = new ArrayList< FilterHolder >(children);
				return EnhanceVideoEditor.getMediaObjectOutSize(vlc, null, editorRatio, 640, false, false);
			}
        }
	}

	@Override
	protected void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		Bundle b = new Bundle(getClass().getClassLoader());
		b.readFromParcel(in);
		ArrayList<Parcelable> children = b.getParcelableArrayList("child");
		clearChildren(false);
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                addChild((VisualM) children.get(i), i == children.size() - 1);
            }
        }
		b.clear();
		disAspectRatio = in.readFloat();
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		Bundle b = new Bundle();
		b.putParcelableArrayList("child", children);
		b.writeToParcel(dest, flags);
		b.clear();
		dest.writeFloat(disAspectRatio);
	}

	/**
	 * Deep copy: the copy constructor clones every child instead of sharing them.
	 */
	public M clone() {
		return new MGroup(this);
	}

    public MGroup enableRepeat(boolean enable) {
        if (enable) {
            appendFlag(EP_FLAG_REPEAT);
		} else {
            removeFlag(EP_FLAG_REPEAT);
		}

		return this;
	}

	public boolean repeatEnabled() {
		return existsFlag(EP_FLAG_REPEAT);
	}

	public void enableMergeMediaLoad(boolean enable) {
		if (enable) {
            appendFlag(EP_FLAG_MERGE_MEDIA_LOAD);
		} else {
            removeFlag(EP_FLAG_MERGE_MEDIA_LOAD);
		}

	}

	public boolean mergeMediaLoadEnabled() {
		return existsFlag(EP_FLAG_MERGE_MEDIA_LOAD);
	}
	
	public void enableNoneDefaultOutput(boolean enable) {
        if (enable) {
            appendFlag(EP_FLAG_NONE_DEFAULT_OUTPUT);
        } else {
            removeFlag(EP_FLAG_NONE_DEFAULT_OUTPUT);
		}
	}
	
	public boolean noneDefaultOutputEnabled() {
		return existsFlag(EP_FLAG_NONE_DEFAULT_OUTPUT);
	}

	public void enableDelayedLoad(boolean enable) {
		if (enable) {
            appendFlag(EP_FLAG_DELAYED_LOAD);
		} else {
            removeFlag(EP_FLAG_DELAYED_LOAD);
		}

	}

	public boolean delayedLoadEnabled() {
		return existsFlag(EP_FLAG_DELAYED_LOAD);
	}
}
