/*
 * Describes a web layer: a layer type and a navigation type stored as ints, the URL parts, and
 * three URL lists, on top of the shared Layer data. It is filled from AFJSONObject or a Parcel and
 * can be copied and merged. Unlike the other layer types, the Parcel form has no presence bytes.
 * The ints use -1 for unset, and merge skips negative ints, null strings and null or empty lists.
 * equals and hashCode cover every field plus the superclass state.
 */
package de.syreren.layers.subLayer;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.layers.Layer;
import de.syreren.layers.enums.WebLayerType;
import de.syreren.layers.enums.WebNavigationType;
import de.syreren.net.AFJSONObject;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class WebLayer extends Layer {
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public WebLayer createFromParcel(Parcel in) {
            return new WebLayer(in);
        }

        public WebLayer[] newArray(int size) {
            return new WebLayer[size];
        }
    };

    // -1 marks an unset type, which merge() does not take over
    private int webLayerType = -1;
    private String baseUrl;
    private String urlSuffix;
    private String urlParameter;
    /**
     * Same -1 convention as webLayerType: a negative value is never copied over by merge.
     */
    private int navigationType = -1;
    /**
     * Initialised to empty lists so that the Parcel constructor has lists to read into. The JSON
     * constructor replaces them with whatever getListString returns.
     */
    private List<String> allowedUrls = new ArrayList<>();
    private List<String> blockedUrls = new ArrayList<>();
    private List<String> trustedUrls = new ArrayList<>();

    public WebLayer() {
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them. The field initialisers run
     * after super(in) and before this body, so each readList appends into the fresh empty
     * ArrayList created at declaration.
     */
    public WebLayer(Parcel in) {
        super(in);
        webLayerType = in.readInt();
        baseUrl = in.readString();
        urlSuffix = in.readString();
        urlParameter = in.readString();
        navigationType = in.readInt();
        in.readList(allowedUrls, String.class.getClassLoader());
        in.readList(blockedUrls, String.class.getClassLoader());
        in.readList(trustedUrls, String.class.getClassLoader());
    }

    /**
     * Both type fields are turned from JSON strings into ints through the parseValue methods of
     * their enums. The three lists are taken as returned by getListString rather than the declared
     * empty lists.
     */
    public WebLayer(AFJSONObject jsonObject) {
        super(jsonObject);
        webLayerType = WebLayerType.parseValue(jsonObject.getString("webLayerType"));
        baseUrl = jsonObject.getString("baseUrl");
        urlSuffix = jsonObject.getString("urlSuffix");
        urlParameter = jsonObject.getString("urlParameter");
        navigationType = WebNavigationType.parseValue(jsonObject.getString("navigationType"));
        allowedUrls = jsonObject.getListString("allowedUrls");
        blockedUrls = jsonObject.getListString("blockedUrls");
        trustedUrls = jsonObject.getListString("trustedUrls");
    }

    /**
     * Writes plain values with no presence flags, so the Parcel constructor must keep the same
     * order: two ints around the three strings, then the three lists.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(webLayerType);
        dest.writeString(baseUrl);
        dest.writeString(urlSuffix);
        dest.writeString(urlParameter);
        dest.writeInt(navigationType);
        dest.writeList(allowedUrls);
        dest.writeList(blockedUrls);
        dest.writeList(trustedUrls);
    }

    /**
     * The copy shares the three list objects with this layer, so a change made to a list through
     * either layer shows in both.
     */
    @Override
    public WebLayer copy() {
        WebLayer layer = new WebLayer();
        super.copy(layer);
        layer.webLayerType = this.webLayerType;
        layer.baseUrl = this.baseUrl;
        layer.urlSuffix = this.urlSuffix;
        layer.urlParameter = this.urlParameter;
        layer.navigationType = this.navigationType;
        layer.allowedUrls = this.allowedUrls;
        layer.blockedUrls = this.blockedUrls;
        layer.trustedUrls = this.trustedUrls;

        return layer;
    }

    /**
     * Starts from a copy, so this layer's own fields are not reassigned. It applies Layer's merge,
     * then lets the overlay's set values win.
     */
    @Override
    public WebLayer merge(Layer layerToMerge) {
        WebLayer mergedWebLayer = copy();
        super.merge(mergedWebLayer, layerToMerge);

        if (layerToMerge instanceof WebLayer) {
            WebLayer webLayer = (WebLayer) layerToMerge;

            // Only zero or positive types replace the copy's value. For example, an overlay type
            // of -1 keeps the base type, while 0 replaces it.
            if (webLayer.webLayerType >= 0) {
                mergedWebLayer.webLayerType = webLayer.webLayerType;
            }
            if (webLayer.baseUrl != null) {
                mergedWebLayer.baseUrl = webLayer.baseUrl;
            }
            if (webLayer.urlSuffix != null) {
                mergedWebLayer.urlSuffix = webLayer.urlSuffix;
            }
            if (webLayer.urlParameter != null) {
                mergedWebLayer.urlParameter = webLayer.urlParameter;
            }
            if (webLayer.navigationType >= 0) {
                mergedWebLayer.navigationType = webLayer.navigationType;
            }
            // An empty overlay list counts as "not given", so merging never clears a non-empty
            // list; a list with one entry replaces the whole base list, not adding to it.
            if (webLayer.allowedUrls != null && webLayer.allowedUrls.size() > 0) {
                mergedWebLayer.allowedUrls = webLayer.allowedUrls;
            }
            if (webLayer.blockedUrls != null && webLayer.blockedUrls.size() > 0) {
                mergedWebLayer.blockedUrls = webLayer.blockedUrls;
            }
            if (webLayer.trustedUrls != null && webLayer.trustedUrls.size() > 0) {
                mergedWebLayer.trustedUrls = webLayer.trustedUrls;
            }
        }

        return mergedWebLayer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        WebLayer webLayer = (WebLayer) o;

        return webLayerType == webLayer.webLayerType &&
            navigationType == webLayer.navigationType &&
            ((baseUrl != null) ? baseUrl.equals(webLayer.baseUrl) : webLayer.baseUrl == null) &&
            ((urlSuffix != null) ? urlSuffix.equals(webLayer.urlSuffix) : webLayer.urlSuffix == null) &&
            ((urlParameter != null) ? urlParameter.equals(webLayer.urlParameter) : webLayer.urlParameter == null) &&
            ((allowedUrls != null) ? allowedUrls.equals(webLayer.allowedUrls) : webLayer.allowedUrls == null) &&
            ((blockedUrls != null) ? blockedUrls.equals(webLayer.blockedUrls) : webLayer.blockedUrls == null) &&
            ((trustedUrls != null) ? trustedUrls.equals(webLayer.trustedUrls) : webLayer.trustedUrls == null);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + webLayerType;
        result = 31 * result + (baseUrl != null ? baseUrl.hashCode() : 0);
        result = 31 * result + (urlSuffix != null ? urlSuffix.hashCode() : 0);
        result = 31 * result + (urlParameter != null ? urlParameter.hashCode() : 0);
        result = 31 * result + navigationType;
        result = 31 * result + (allowedUrls != null ? allowedUrls.hashCode() : 0);
        result = 31 * result + (blockedUrls != null ? blockedUrls.hashCode() : 0);
        result = 31 * result + (trustedUrls != null ? trustedUrls.hashCode() : 0);
        return result;
    }
}
