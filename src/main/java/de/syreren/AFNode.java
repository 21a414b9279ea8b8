/*
 * Models one content node: its descriptive strings, three dates, view and preview settings, child
 * nodes both as a list and by name, extras, style and events. A node can be built from a server
 * JSON object, which also pushes any layout definitions into the shared LayoutStore and builds
 * nested nodes with the same store. It can also be built from a Parcel, read in the exact order
 * writeToParcel writes, from a view type and content, or from a URL alone. removeDummy and
 * appendChildren change the child list in place, and toNodeWithoutChildren makes a shallow copy
 * marked incomplete. equals and hashCode cover every field except the three dates.
 */
package de.syreren;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.enums.AFDefaultAction;
import de.syreren.enums.AFPreviewType;
import de.syreren.enums.AFViewType;
import de.syreren.layers.LayoutStore;
import de.syreren.net.AFJSONObject;
import de.syreren.utils.SystemHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

@SuppressLint("ParcelCreator")
public class AFNode implements Parcelable {


    /* Source Of Information */
    String url = "";
    /**
     * url and content are package-visible rather than private, so other classes in this package
     * can read and assign them directly.
     */
    String content = "";
    private String title = "";
    private String trackingKey = "";
    /**
     * The dates default to the epoch instead of null because writeToParcel calls getTime on each
     * of them. Any code assigning a date must keep it non-null if the node will be parcelled.
     */
    private Date creationDate = new Date(0);
    private Date modificationDate = new Date(0);
    private Date validUntilDate = new Date(0);
    /**
     * viewType has no default and stays null unless a constructor or a JSON key sets it.
     */
    private AFViewType viewType;
    private String tags = "";
    private AFPreviewType previewType = AFPreviewType.image;
    /* Free page related */
    private String preview = "";
    private String previewPortrait = "";
    private String previewLandscape = "";
    /**
     * Defaults to a JSON wrapper of an empty string, the same string writeToParcel emits when the
     * preview data value is null.
     */
    private JSON previewData = new JSON("");
    /* Extras */
    private Map<String, String> subNodes = new HashMap<String, String>();
    private Map<String, AFNode> namedNodes = new HashMap<String, AFNode>();
    private List<AFNode> nodes = new ArrayList<AFNode>();
    private AFExtras extras = new AFExtras();
    private AFStyle style = new AFStyle();
    /* Events */
    private List<AFEvent> events = new ArrayList<AFEvent>();
    /**
     * false for nodes built from a URL or from a JSON object without the key; true for nodes built
     * from a view type and content.
     */
    boolean isComplete;


    /**
     * Constructor for parcelling Android app.
     * @param parcel
     */
    public AFNode(Parcel parcel) {

        // SourceOfInformation
        this.title = parcel.readString();
        // Every read must line up with writeToParcel: strings first, then the three dates as
        // millisecond longs, then the view type and the completeness flag.
        this.url = parcel.readString();
        this.trackingKey = parcel.readString();
        this.creationDate = new Date(parcel.readLong());
        this.modificationDate = new Date(parcel.readLong());
        this.validUntilDate = new Date(parcel.readLong());
        this.viewType = (AFViewType) parcel.readSerializable();
        // Only 1 maps to true, matching the 1 or 0 that writeToParcel writes.
        this.isComplete = parcel.readInt() == 1;

        // MegaPages
        this.tags = parcel.readString();
        this.previewType = (AFPreviewType) parcel.readSerializable();

        // FreePages
        this.preview = parcel.readString();
        this.previewPortrait = parcel.readString();
        this.previewLandscape = parcel.readString();
        // writeToParcel stores an empty string when the preview data value is null, so the wrapper
        // is always rebuilt from a string.
        this.previewData = new JSON(parcel.readString());

        // Extras
        this.content = parcel.readString();
        // readMap and readList add into the empty collections from field initialisation. subNodes
        // is read with a null class loader because its keys and values are strings.
        parcel.readMap(this.subNodes, null);
        parcel.readMap(this.namedNodes, AFNode.class.getClassLoader());
        parcel.readList(this.nodes, AFNode.class.getClassLoader());
        // extras and style are replaced by the parcelled objects, not merged into the default
        // instances.
        this.extras = parcel.readParcelable(AFExtras.class.getClassLoader());
        this.style = parcel.readParcelable(AFStyle.class.getClassLoader());

        // Events.
        parcel.readList(this.events, AFEvent.class.getClassLoader());
    }

    /**
     * Constructor, converts the data from json into the node object.
     * @param json
     * @param layoutStore
     */
    public AFNode(AFJSONObject json, LayoutStore layoutStore) {

        /* Source Of Information */
        if (json.has("title")) {

            // Every key is optional; a missing key keeps the field's default value.
            this.title = json.getString("title");
        }

        if (json.has("url")) {

            this.url = json.getString("url");
        }

        if (json.has("trackingKey")) {

            this.trackingKey = json.getString("trackingKey");
        }

        // Each of these reads (dates, view type, completeness, preview type, preview data, child
        // nodes, extras and style) sits in its own try. A JSONException from one key is ignored
        // without skipping the keys that follow.
        try {

            if (json.has("creationDate"))
                this.creationDate = json.getDate("creationDate");
        } catch (JSONException e) { }

        try {

            if (json.has("modificationDate"))
                this.modificationDate = json.getDate("modificationDate");
        } catch (JSONException e) { }

        try {

            if (json.has("validUntilDate"))
                this.validUntilDate = json.getDate("validUntilDate");
        } catch (JSONException e) { }

        /* Megapages related */

        try {

            if (json.has("viewType")) {

                this.viewType = json.getAFViewType("viewType");
            }
        }
        catch (JSONException e) { }

        try {

            if (json.has("isComplete"))
            {
                this.isComplete = json.getBoolean("isComplete");
            }
        }
        catch (JSONException e) { }

        if (json.has("tags")) this.tags = json.getString("tags");
        try {

            if (json.has("previewType")) this.previewType = json.getAFPreviewType("previewType");
        }
        catch (JSONException e) { }

        /* Free page related. */

        if (json.has("preview")) this.preview = json.getString("preview");
        if (json.has("previewPortrait")) this.previewPortrait = json.getString("previewPortrait");
        if (json.has("previewLandscape")) this.previewLandscape = json.getString("previewLandscape");

        try {

            if (json.has("previewData")) {

                this.previewData = json.getJSON("previewData");
            }
        }
        catch (JSONException e) { }

        if (json.has("previewLayouts")) {

            // As a side effect of construction, layouts go into the shared layoutStore rather than
            // onto this node. When both previewLayouts and layouts are present, both are added.
            layoutStore.addLayouts(json.getJSONObject("previewLayouts"), null);
        }

        if (json.has("layouts")) {

            layoutStore.addLayouts(json.getJSONObject("layouts"), null);
        }

        /* Extras */

        if (json.has("content")) this.content = json.getString("content");
        if (json.has("subNodes")) this.subNodes = json.getMapStringString("subNodes");
        try {

            // layoutStore is passed down so that nested nodes register their own layouts in the
            // same store.
            if (json.has("namedNodes")) this.namedNodes = json.getMapStringAFNode(layoutStore, "namedNodes");
        }
        catch (JSONException e) { }

        try {

            if (json.has("nodes")) this.nodes = json.getListAFNode("nodes", layoutStore);
        }
        catch (JSONException e) { }

        try {

            if (json.has("extras")) {

                this.extras = json.getAFExtras("extras");
            }
        }
        catch (JSONException e) { }

        try {

            if (json.has("style")) this.style = json.getAFStyle("style");
        }
        catch (JSONException e) { }

        /* Events */

        this.events = json.getAFEvents("events");

    }

    /**
     * Constructor for a complete node with embedded content.
     * @param viewType
     * @param content
     */
    public AFNode(AFViewType viewType, String content) {

        // Other fields keep their defaults, so such a node has an empty title, URL and child list.
        this.viewType = viewType;
        this.content = content;
        // Marked complete because the content is supplied directly.
        this.isComplete = true;
    }

    // Getters

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    String getTrackingKey() {
        return trackingKey;
    }

    /**
     * @return the creationDate
     */
    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * @return the modificationDate
     */
    public Date getModificationDate() {
        return modificationDate;
    }

    /**
     * Returns the date until the node is valid.
     * @return Date
     */
    public Date getValidUntilDate() {return this.validUntilDate;}

    /**
     * @return the viewType
     */
    public AFViewType getViewType() {
        return viewType;
    }

    /**
     * @return the isComplete
     */
    public boolean getIsComplete() {
        return isComplete;
    }

    /**
     * @return the tags
     */
    public String getTags() {
        return tags;
    }

    /**
     * @return the previewType
     */
    public AFPreviewType getPreviewType() {
        return previewType;
    }

    /**
     * @return the preview
     */
    public String getPreview() {
        return preview;
    }

    public JSON getPreviewData() {
        return this.previewData;
    }

    /**
     * @return the previewPortrait
     */
    public String getPreviewPortrait() {
        return previewPortrait;
    }

    /**
     * @return the previewLandscape
     */
    public String getPreviewLandscape() {
        return previewLandscape;
    }

    /**
     * @return the content
     */
    public String getContent() {
        return content;
    }

    /**
     * @return the subNodes
     */
    public Map<String, String> getSubNodes() {
        return subNodes;
    }

    public Map<String, AFNode> getNamedNodes() {
        return this.namedNodes;
    }

    public List<AFNode> getNodes() {
        return nodes;
    }

    /**
     * @return the extras
     */
    public AFExtras getExtras() {
        return extras;
    }

    /**
     * @return the style
     */
    public AFStyle getStyle() {
        return style;
    }

    /**
     * @return the events.
     */
    public List<AFEvent> getEvents() { return this.events; }

    /**
     * Constructor for a complete node with embedded content and
     * a web view base URL.
     * @param viewType
     * @param content
     * @param baseURL
     */
    public AFNode(AFViewType viewType, String content, String baseURL) {

        // Sets the base URL on the default extras object created at field initialisation.
        this(viewType, content);
        this.getExtras().setWebViewBaseUrl(baseURL);
    }

    public AFNode(String url) {

        // Only url is set; isComplete stays false and viewType stays null.
        this.url = url;
    }

    // Parcelable methods

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

        // SourceOfInformation
        parcel.writeString(this.title);
        parcel.writeString(this.url);
        parcel.writeString(this.trackingKey);
        // getTime needs non-null dates, so a null passed to setValidUntilDate makes this write
        // throw.
        parcel.writeLong(this.creationDate.getTime());
        parcel.writeLong(this.modificationDate.getTime());
        parcel.writeLong(this.validUntilDate.getTime());
        parcel.writeSerializable(this.viewType);
        parcel.writeInt(this.isComplete ? 1 : 0);

        // MegaPages
        parcel.writeString(this.tags);
        parcel.writeSerializable(this.previewType);

        // FreePage
        parcel.writeString(this.preview);
        parcel.writeString(this.previewPortrait);
        parcel.writeString(this.previewLandscape);

        // SystemHelper.getValue is applied to previewData. A null result is written as an empty
        // string; otherwise its string form is written, and the parcel constructor wraps that
        // string back into JSON.
        String previewDataString = SystemHelper.getValue(this.previewData) == null ? "" :
                SystemHelper.getValue(this.previewData).toString();

        parcel.writeString(previewDataString);

        // Extras
        parcel.writeString(this.content);
        // Maps and lists are written element by element, so each child node, named node and event
        // is parcelled through its own writeToParcel.
        parcel.writeMap(this.subNodes);
        parcel.writeMap(this.namedNodes);
        parcel.writeList(this.nodes);
        parcel.writeParcelable(this.extras, i);
        parcel.writeParcelable(this.style, i);

        // Events
        parcel.writeList(this.events);
    }

    /**
     * Rebuilds nodes from parcels by delegating to the parcel constructor.
     */
    public static final Creator CREATOR
            = new Creator() {

        public AFNode createFromParcel(Parcel in) {
            return new AFNode(in);
        }

        public AFNode[] newArray(int size) {
            return new AFNode[size];
        }
    };

    // Other Methods

    public AFNode removeDummy() {

        // Only the last child is checked. If its extras default action is loadMore, that child is
        // removed from the list and returned; otherwise the list is left unchanged and null is
        // returned. Example: five children with the fifth a loadMore entry leaves four children
        // and returns the fifth.
        AFNode dummy = null;

        if (this.nodes.size() > 0 && this.nodes.get(this.nodes.size()-1).getExtras().getDefaultAction() == AFDefaultAction.loadMore) {

            dummy = this.nodes.get(this.nodes.size() - 1);

            this.nodes.remove(this.nodes.size() - 1);
        }

        return dummy;
    }

    public int appendChildren(AFNode node) {

        // Returns the size before appending, which is the index of the first appended child. For
        // example, 10 existing children plus 5 new ones returns 10, and the new ones sit at
        // indices 10 to 14. The children are added by reference, not copied.
        int oldSize = this.nodes.size();

        for (AFNode nd : node.getNodes()) {

            this.nodes.add(nd);
        }

        return oldSize;
    }

    public AFNode toNodeWithoutChildren() {

        // The copy keeps viewType, title and url, and gets empty content and an empty child list.
        // trackingKey, dates, tags and preview strings stay at their defaults.
        AFNode result = new AFNode(this.viewType, "");
        // Set to false explicitly because the two-argument constructor marks nodes complete.
        result.isComplete = false;
        result.title = this.title;
        result.url = this.url;
        // style, events, extras and previewData are shared references, so a change to them through
        // one node shows in the other.
        result.style = this.style;
        result.events = this.events;
        result.extras = this.extras;
        result.previewData = this.previewData;

        return result;
    }

    /**
     * Sets the date until the node is valid.
     * @param date
     */
    public void setValidUntilDate(Date date) {

        this.validUntilDate = date;
    }

    public static String getTitle(AFNode item) {

        // A null node yields an empty string instead of throwing.
        return item != null ? item.getTitle() : "";
    }

    public void setUrl(String url) {

        this.url = url;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) { return true; }
        // Because classes are compared with getClass, a subclass instance never equals a plain
        // AFNode.
        if (o == null || getClass() != o.getClass()) { return false; }

        AFNode afNode = (AFNode) o;

        // Every field takes part except creationDate, modificationDate and validUntilDate, so
        // nodes that differ only in their dates are equal. Child lists and maps are compared
        // element by element through their own equals.
        if (isComplete != afNode.isComplete) {
            return false;
        }
        if (title != null ? !title.equals(afNode.title) : afNode.title != null) {
            return false;
        }
        if (url != null ? !url.equals(afNode.url) : afNode.url != null) {
            return false;
        }
        if (trackingKey != null ? !trackingKey.equals(afNode.trackingKey) : afNode.trackingKey != null) {
            return false;
        }
        if (viewType != afNode.viewType) {
            return false;
        }
        if (tags != null ? !tags.equals(afNode.tags) : afNode.tags != null) {
            return false;
        }
        if (previewType != afNode.previewType) {
            return false;
        }
        if (preview != null ? !preview.equals(afNode.preview) : afNode.preview != null) {
            return false;
        }
        if (previewPortrait != null ? !previewPortrait.equals(afNode.previewPortrait) : afNode.previewPortrait != null) {
            return false;
        }
        if (previewLandscape != null ? !previewLandscape.equals(afNode.previewLandscape) : afNode.previewLandscape != null) {
            return false;
        }
        if (previewData != null ? !previewData.equals(afNode.previewData) : afNode.previewData != null) {
            return false;
        }
        if (content != null ? !content.equals(afNode.content) : afNode.content != null) {
            return false;
        }
        if (subNodes != null ? !subNodes.equals(afNode.subNodes) : afNode.subNodes != null) {
            return false;
        }
        if (namedNodes != null ? !namedNodes.equals(afNode.namedNodes) : afNode.namedNodes != null) {
            return false;
        }
        if (nodes != null ? !nodes.equals(afNode.nodes) : afNode.nodes != null) {
            return false;
        }
        if (extras != null ? !extras.equals(afNode.extras) : afNode.extras != null) {
            return false;
        }
        if (style != null ? !style.equals(afNode.style) : afNode.style != null) {
            return false;
        }
        return !(events != null ? !events.equals(afNode.events) : afNode.events != null);
    }

    @Override
    public int hashCode() {

        // Combines the same fields as equals, using multiplier 31 and 0 for null. The dates are
        // left out so that equal nodes hash alike.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (trackingKey != null ? trackingKey.hashCode() : 0);
        result = 31 * result + (viewType != null ? viewType.hashCode() : 0);
        // The completeness flag contributes 1 for true and 0 for false.
        result = 31 * result + (isComplete ? 1 : 0);
        result = 31 * result + (tags != null ? tags.hashCode() : 0);
        result = 31 * result + (previewType != null ? previewType.hashCode() : 0);
        result = 31 * result + (preview != null ? preview.hashCode() : 0);
        result = 31 * result + (previewPortrait != null ? previewPortrait.hashCode() : 0);
        result = 31 * result + (previewLandscape != null ? previewLandscape.hashCode() : 0);
        result = 31 * result + (previewData != null ? previewData.hashCode() : 0);
        result = 31 * result + (content != null ? content.hashCode() : 0);
        result = 31 * result + (subNodes != null ? subNodes.hashCode() : 0);
        result = 31 * result + (namedNodes != null ? namedNodes.hashCode() : 0);
        result = 31 * result + (nodes != null ? nodes.hashCode() : 0);
        result = 31 * result + (extras != null ? extras.hashCode() : 0);
        result = 31 * result + (style != null ? style.hashCode() : 0);
        result = 31 * result + (events != null ? events.hashCode() : 0);
        return result;
    }
}
