/*
 * Carries a video layer's playback options (autoplay, replay mode, playback controls) on top of
 * the shared Layer data. A layer is built from AFJSONObject or from a Parcel, and can be copied
 * and merged. All three fields are nullable. Parcel writing and reading share one field order with
 * a presence byte per value, and merge lets only non-null values of another VideoLayer override a
 * copy of this one.
 */
package de.syreren.layers.subLayer;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.layers.Layer;
import de.syreren.layers.enums.ReplayMode;
import de.syreren.net.AFJSONObject;

import lombok.Getter;

@Getter
public class VideoLayer extends Layer {
    /**
     * Boxed Booleans so that null can mean "not specified", which merge relies on to keep the
     * existing value.
     */
    private Boolean autoplay;
    private ReplayMode replayMode;
    private Boolean hasPlaybackControls;

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public VideoLayer createFromParcel(Parcel in) {
            return new VideoLayer(in);
        }

        public VideoLayer[] newArray(int size) {
            return new VideoLayer[size];
        }
    };

    /**
     * Must read in the order writeToParcel writes: a presence byte for each field, and for the two
     * Booleans a second byte whose value above 0 means true.
     */
    public VideoLayer(Parcel in) {
        super(in);

        if (in.readByte() > 0) { autoplay = in.readByte() > 0; }
        if (in.readByte() > 0) { replayMode = (ReplayMode) in.readSerializable(); }
        if (in.readByte() > 0) { hasPlaybackControls = in.readByte() > 0; }
    }

    public VideoLayer(AFJSONObject jsonObject) {
        super(jsonObject);
        autoplay = jsonObject.getBooleanO("autoplay");
        replayMode = jsonObject.getReplayMode("replayMode");
        hasPlaybackControls = jsonObject.getBooleanO("hasPlaybackControls");
    }

    /**
     * Leaves all three fields null. copy fills them in afterwards.
     */
    public VideoLayer() {
    }

    /**
     * Each field is preceded by 1 or 0 for present or null. Booleans take one more byte holding 1
     * or 0, and the replay mode is written as Serializable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeByte((byte) (autoplay != null ? 1 : 0));
        if (autoplay != null) { dest.writeByte((byte) (autoplay ? 1 : 0)); }
        dest.writeByte((byte) (replayMode != null ? 1 : 0));
        if (replayMode != null) { dest.writeSerializable(replayMode); }
        dest.writeByte((byte) (hasPlaybackControls != null ? 1 : 0));
        if (hasPlaybackControls != null) { dest.writeByte((byte) (hasPlaybackControls ? 1 : 0)); }
    }

    @Override
    public VideoLayer copy() {
        VideoLayer layer = new VideoLayer();
        super.copy(layer);
        layer.autoplay = this.autoplay;
        layer.replayMode = this.replayMode;
        layer.hasPlaybackControls = this.hasPlaybackControls;

        return layer;
    }

    @Override
    public VideoLayer merge(Layer layerToMerge) {
        VideoLayer mergedVideoLayer = copy();
        super.merge(mergedVideoLayer, layerToMerge);

        if (layerToMerge instanceof VideoLayer) {
            VideoLayer videoLayer = (VideoLayer) layerToMerge;

            if (videoLayer.autoplay != null) {
                mergedVideoLayer.autoplay = videoLayer.autoplay;
            }
            if (videoLayer.replayMode != null) {
                mergedVideoLayer.replayMode = videoLayer.replayMode;
            }
            if (videoLayer.hasPlaybackControls != null) {
                mergedVideoLayer.hasPlaybackControls = videoLayer.hasPlaybackControls;
            }
        }

        return mergedVideoLayer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        VideoLayer that = (VideoLayer) o;

        return (autoplay != null ? autoplay.equals(that.autoplay) : that.autoplay == null) &&
            replayMode == that.replayMode &&
            (hasPlaybackControls != null ? hasPlaybackControls.equals(that.hasPlaybackControls) : that.hasPlaybackControls == null);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (autoplay != null ? autoplay.hashCode() : 0);
        result = 31 * result + (replayMode != null ? replayMode.hashCode() : 0);
        result = 31 * result + (hasPlaybackControls != null ? hasPlaybackControls.hashCode() : 0);
        return result;
    }
}
