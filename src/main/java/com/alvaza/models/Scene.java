/*
 * Groups media objects into a scene that either plays them one after another (linear mode) or
 * stacks them at once (combination mode), with an optional transition, effect fragment timelines,
 * a background held by ExtScene, and a tag. The permutation mode decides how duration and display
 * aspect ratio are worked out, and switching to combination hides each media object's background.
 * Filter changes go to every media object, while the filter list is read from the first one only.
 * Parcelling writes a marker string and a version first, so the reader can also accept an older
 * layout that starts directly with the media list.
 */
package com.alvaza.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.FilterHolder;
import com.alvaza.models.internal.AEFragTimeLine;
import com.alvaza.models.internal.AEFragmentInfoImpl;
import com.alvaza.models.internal.ExtScene;
import com.alvaza.utils.aefragment.AEFragmentHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Scene Class
 */
public class Scene implements Parcelable, FilterHolder,
        VisualFilterInterface {

    /**
     * Unknown param
     */
    public static final int UNKNOWN = -1;
    /**
     * Defaults to 1, and getDisAspectRatio(float) returns it only in combination mode.
     */
    private float disAspectRatio = 1;
    private ExtScene extScene = new ExtScene();

    private List<MediaObject> mediaObjects = new ArrayList<MediaObject>();
    private Transition transition;
    /**
     * A new scene is linear until setPermutationMode or setDisAspectRatio changes it.
     */
    private PermutationMode permutationMode = PermutationMode.LINEAR_MODE;

    /**
     * tag can parse parcel
     * 
     * @param tag can parse parcel
     */
    public void setTag(Object tag) {
        // The tag survives parcelling only if it is Parcelable or Serializable; otherwise it is
        // read back as null.
        this.tag = tag;
    }

    /**
     * @see #setTag(Object)
     */
    public Object getTag() {

        return tag;
    }

    public Scene() {

    }

    private Object tag;

    /**
     * @param filapath file path
     * @throws InvalidArgumentException Invalid Argument Exception
     * @see #addMedia(String)
     */
    public Scene(String filapath) throws InvalidArgumentException {
        // Goes through addMedia(String), so a bad path throws before the scene holds any media.
        addMedia(filapath);
    }

    /**
     * @param filepath media path
     * @return object
     * @throws InvalidArgumentException Invalid Argument Exception
     * @see MediaObject
     */
    public MediaObject addMedia(String filepath)
            throws InvalidArgumentException {
        // If the MediaObject constructor throws, the list is left unchanged.
        MediaObject newMediaObject = new MediaObject(filepath);
        mediaObjects.add(newMediaObject);
        // In combination mode the loop hides the background of every media object, earlier ones
        // included, not just the new one.
        if (permutationMode == PermutationMode.COMBINATION_MODE) {
            for (MediaObject mediaObject : mediaObjects) {
                mediaObject.setBackgroundVisiable(false);
            }
        }
        return newMediaObject;
    }

    /**
     * @param fragInfo fragInfo
     * @param currentTime curent time
     * @param startTime start time
     */
    public void addAEFragment(AEFragmentInfo fragInfo, float currentTime, float startTime) {
        // The list is created on first use, so getAllAEFragmentList returns null until a fragment
        // has been added.
        if (aeFragments == null) {
            aeFragments = new ArrayList<>();
        }
        // The cast means only AEFragmentInfoImpl instances are accepted; any other AEFragmentInfo
        // throws ClassCastException.
        aeFragments.add(new AEFragTimeLine((AEFragmentInfoImpl)fragInfo, currentTime, startTime, false));
    }
    /**
     * @param fragInfo fragInfo
     */
    public void addAEFragment(AEFragmentInfo fragInfo) {
        // Adds the fragment with both the current time and the start time set to 0.
        addAEFragment(fragInfo, 0,0);
    }

    /**
     * Add Media
     * @param mediaObject mediaObject
     */
    public Scene addMedia(MediaObject mediaObject) {
        // Null is rejected with an unchecked exception, unlike the checked one from the path
        // overload.
        if (mediaObject == null) {
            throw new IllegalArgumentException("Media object invalid.");
        }
        // Unlike addMedia(String), this overload leaves background visibility as it is, even in
        // combination mode; it returns the scene so calls can be chained.
        mediaObjects.add(mediaObject);
        mediaObject.cleanBindedImageObjectInternal();
        return this;
    }

    private List<AEFragTimeLine> aeFragments;

    /**
     * Returns the live list, or null if nothing has been added.
     */
    public List<AEFragTimeLine> getAllAEFragmentList() {
        return aeFragments;
    }

    /**
     * Also switches the scene to combination mode.
     *
     * @param disAspectRatio aspect ratio of the combined media objects, clamped to [0.1, 2.0]
     */
    public void setDisAspectRatio(float disAspectRatio) {
        // Clamps the ratio, so 3.0 becomes 2.0, 0.05 becomes 0.1, and 1.5 is kept.
        this.disAspectRatio = Math.max(0.1f, Math.min(disAspectRatio, 2.0f));
        // Sets the mode field directly, so the backgrounds of existing media are not hidden the
        // way setPermutationMode hides them.
        this.permutationMode = PermutationMode.COMBINATION_MODE;
    }

    /**
     * Set Mutilple Filter for all media objects
     * 
     * @param modelFilters mutilple Filter List
     * @throws InvalidArgumentException modelfilter
     */
    @Override
    public void changeFilterList(List<VisualFilterConfig> modelFilters)
            throws InvalidArgumentException {
        // The size is read once before the loop. If one media object throws, the ones before it
        // keep the new filters and the rest keep their old ones.
        for (int i = 0, len = mediaObjects.size(); i < len; i++) {
            mediaObjects.get(i).changeFilterList(modelFilters);
        }
    }

    /**
     * Set Filter for all media objects
     * 
     * @param filterType type of filter
     * @param filterParams Filter param
     * @throws InvalidArgumentException modelfilter
     * @see #changeFilterList(List)
     */
    @Override
    public void changeFilter(int filterType, float... filterParams)
            throws InvalidArgumentException {
        for (int i = 0, len = mediaObjects.size(); i < len; i++) {
            mediaObjects.get(i).changeFilter(filterType, filterParams);
        }
    }

    /**
     * Set Filter for all media objects
     * 
     * @param filter type of filter
     * @throws InvalidArgumentException modelfilter
     * @see #changeFilterList(List)
     */
    @Override
    public void changeFilter(VisualFilterConfig filter)
            throws InvalidArgumentException {

        // Applies the same config object to every media object in turn.
        if (null != mediaObjects) {
            for (int i = 0, len = mediaObjects.size(); i < len; i++) {
                mediaObjects.get(i).changeFilter(filter);
            }
        }
    }

    /**
     * Filter List of the first media object
     * 
     * @return Filter List
     */
    @Override
    public List<VisualFilterConfig> getFilterList() {
        // Only the first media object is read; an empty scene returns null rather than an empty
        // list.
        if (null != mediaObjects && mediaObjects.size() > 0) {
            return mediaObjects.get(0).getFilterList();
        } else {
            return null;
        }
    }

    /**
     * all medias
     * 
     * @return all medias
     */
    public List<MediaObject> getAllMedia() {
        // Returns the live list, so adding to it directly skips the background hiding done by
        // addMedia(String).
        return mediaObjects;
    }

    /**
     * Set a transition to next scene end
     *
     * @param type transition type
     * @param grayAlphaPath grayAlphaPath
     * @return Transition
     */
    public Transition setTransition(TransitionType type, String grayAlphaPath) {

        // An existing transition is reused, so its duration, filter id, parameters and tag are
        // kept and only the type and gray alpha path change.
        if (null == transition) {
            transition = new Transition(type, grayAlphaPath);
        } else {
            transition.setType(type);
            transition.setGrayAlphaPath(grayAlphaPath);
        }
        return transition;
    }

    public void setTransition(Transition transition) {
        this.transition = transition;
    }

    public Transition getTransition() {
        return this.transition;
    }

    /**
     * @return Scene duration
     */
    public float getDuration() {
        // Combination mode takes the longest media, using timelineTo when it is set and the
        // duration when timelineTo is 0: timelineTo 0 with duration 4, next to timelineTo 6, gives
        // 6. Linear mode adds up the durations, counting negatives as 0: 3, -1 and 2 give 5.
        float duration = 0;
        if(null == mediaObjects || 0 == mediaObjects.size()){
            //has no media
            return 0;
        } else if(permutationMode == PermutationMode.COMBINATION_MODE){
            //Composite mode
            for (MediaObject mediaObject :mediaObjects){
                float dura = mediaObject.getTimelineTo();
                if(0 == dura){
                    dura = mediaObject.getDuration();
                }
                duration = Math.max(duration, dura);
            }
        } else {
            //Linear mode
            for (MediaObject mediaObject :mediaObjects){
                duration += Math.max(0, mediaObject.getDuration());
            }
        }
        return duration;
    }
    /**
     * Differs from getDuration only in combination mode, where it takes the larger of timelineTo
     * and duration for each media: timelineTo 3 with duration 5 counts as 5 here but 3 in
     * getDuration.
     */
    public float getTimeLineDuation() {
        float duration = 0;
        if(null == mediaObjects || 0 == mediaObjects.size()){
            //has no media
            return 0;
        } else if(permutationMode == PermutationMode.COMBINATION_MODE){
            //Composite mode
            for (MediaObject mediaObject :mediaObjects){
                float dura = Math.max(mediaObject.getTimelineTo(), mediaObject.getDuration());
                duration = Math.max(duration, dura);
            }
        } else {
            //Linear mode
            for (MediaObject mediaObject :mediaObjects){
                duration += Math.max(0, mediaObject.getDuration());
            }
        }
        return duration;
    }

    public void setPermutationMode(PermutationMode permutationMode) {
        if(null != permutationMode){
            // A null argument is ignored and the current mode is kept.
            this.permutationMode = PermutationMode.valueOf(permutationMode.name());

            // Switching to combination hides every existing background, but switching back to
            // linear does not make them visible again.
            if (this.permutationMode == PermutationMode.COMBINATION_MODE) {
                for (MediaObject mediaObject : mediaObjects) {
                    mediaObject.setBackgroundVisiable(false);
                }
            }
        }
    }

    public PermutationMode getPermutationMode() {
        return this.permutationMode;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The marker and version 2 come before everything else, so the Parcel constructor can tell
        // this layout from the older one.
        dest.writeString("190105SceneObj");
        dest.writeInt(2);

        dest.writeParcelable(this.extScene, flags);
        dest.writeFloat(this.disAspectRatio);
        // The tag kind is written as a code: -200 for Parcelable, -201 for Serializable, -202 for
        // none. Parcelable is checked first, so a tag that is both is sent as Parcelable.
        if (tag instanceof Parcelable) {
            dest.writeInt(-200);
            dest.writeParcelable((Parcelable) tag, flags);
        } else if (tag instanceof Serializable) {
            dest.writeInt(-201);
            dest.writeSerializable((Serializable) tag);
        } else {
            dest.writeInt(-202);
        }
        // The media list, the transition and the mode ordinal (-1 for null) are the part shared
        // with the older layout.
        dest.writeTypedList(this.mediaObjects);
        dest.writeParcelable(this.transition, flags);
        dest.writeInt(this.permutationMode == null ? -1 : this.permutationMode.ordinal());
    }

    protected Scene(Parcel in) {
        // Remembers the start position so reading can rewind when no marker is found.
        int dataPosi = in.dataPosition();
        if ("190105SceneObj".equals(in.readString())) {
            int version = in.readInt();
            // Version 1 data has no ExtScene, so the default empty one is kept.
            if (version >= 2) {
                this.extScene = in.readParcelable(ExtScene.class.getClassLoader());
            }
            this.disAspectRatio = in.readFloat();
            int tagType = in.readInt();
            if (tagType == -200) {
                tag = in.readParcelable(this.getClass().getClassLoader());
            } else if (tagType == -201) {
                tag = in.readSerializable();
            } else {
                tag = null;
            }
        } else {
            // Older data starts directly with the media list; disAspectRatio stays 1 and the tag
            // stays null.
            in.setDataPosition(dataPosi);
        }
        this.mediaObjects = in.createTypedArrayList(MediaObject.CREATOR);
        // A null list is replaced with an empty one so the other methods can iterate it without a
        // null check.
        if (null == this.mediaObjects) {
            this.mediaObjects = new ArrayList<>();
        }
        this.transition = in.readParcelable(Transition.class.getClassLoader());
        int tmpPermutationMode = in.readInt();
        // A stored -1 leaves the mode null, which every mode check treats as linear.
        this.permutationMode = tmpPermutationMode == -1 ? null : PermutationMode.values()[tmpPermutationMode];
    }

    public static final Parcelable.Creator<Scene> CREATOR = new Parcelable.Creator<Scene>() {
        public Scene createFromParcel(Parcel source) {
            return new Scene(source);
        }

        public Scene[] newArray(int size) {
            return new Scene[size];
        }
    };

    /**
     * @see #setDisAspectRatio(float)
     */
    public float getDisAspectRatio() {
        return disAspectRatio;
    }

    @Override
    public float getDisAspectRatio(float outAspect) {
        // In combination mode the stored ratio wins, whatever the media contain.
        if (permutationMode == PermutationMode.COMBINATION_MODE) {
            return disAspectRatio;
        }
        // The media list is not null for scenes built by the shown constructors, since the Parcel
        // constructor replaces a null list.
        if (mediaObjects == null) {
            return outAspect;
        }
        // One media object supplies its own ratio. Two or more are measured by EnhanceVideoEditor
        // on a copy of the list, so it cannot change the scene's own list.
        if (mediaObjects.size() == 1) {
            return mediaObjects.get(0).getDisAspectRatio(outAspect);
        } else if (mediaObjects.size() > 1) {
            return EnhanceVideoEditor.getMediaObjectOutSize(new ArrayList(mediaObjects), null, outAspect, 640, false,false);
        } else {
            return outAspect;
        }
    }

    /**
     * True only when the scene holds at least two media objects.
     */
    public boolean isMultiMediaObjects() {
        return null != mediaObjects && mediaObjects.size() > 1;
    }

    /**
     * Set the background color
     * 
     * @param background background
     */
    public void setBackground(int background) {
        // The color is stored in ExtScene, which is what gets parcelled and copied with the scene.
        extScene.setSourceColor(background);
    }

    /**
     * Set any MediaObject as the background
     * @param background background
     */
    public void setBackground(MediaObject background) {
        // The background media is held by ExtScene, not in the scene's media list.
        extScene.setMedia(background);
    }

    /**
     * Returns the live object, so changes to it affect this scene.
     */
    public ExtScene getExtScene() {
        return extScene;
    }

    @Override
    public Scene clone() {

        // The media are cloned and added before the mode is set, so setPermutationMode can hide
        // the backgrounds of the clones in combination mode.
        Scene ret = new Scene();
        for (int i = 0, len = mediaObjects.size(); i < len; i++) {
            ret.addMedia(mediaObjects.get(i).clone());
        }
        ret.setPermutationMode(permutationMode);
        // Assigned after setPermutationMode, which leaves this field alone, so the copy keeps the
        // original ratio.
        ret.disAspectRatio = disAspectRatio;
        if (null != transition) {
            ret.setTransition(transition.clone());
        }
        // ExtScene is copied rather than shared, so a background changed on the clone does not
        // reach the original.
        ret.extScene = extScene.copy();
        return ret;
    }

    /**
    * reExpress fragment group config
    */
    public void refresh() {
        // Delegates to AEFragmentHelper, passing the whole scene.
        AEFragmentHelper.refresh(this);
    }
}
