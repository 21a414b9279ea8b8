/*
 * Wraps a node's extras JSON and answers typed lookups on it. The constructor resolves the
 * context, the enum values and the two dates once into fields, swallowing read errors so that a
 * bad value only leaves its own field null; every other getter reads the JSON again on each call.
 * The cache date setters change only their fields, while setWebViewBaseUrl writes into the JSON
 * itself. Parcelling writes the JSON text followed by both dates, and the parcel constructor reads
 * them back in that order, so the parcelled dates replace whatever the JSON holds for them.
 */
package de.syreren;

import android.os.Parcel;
import android.os.Parcelable;

import de.syreren.enums.AFDefaultAction;
import de.syreren.enums.AFFormElementType;
import de.syreren.enums.AFKeyboardCondition;
import de.syreren.enums.AFKeyboardLayout;
import de.syreren.enums.AFMapMarkerType;
import de.syreren.enums.AFMapTransportType;
import de.syreren.enums.AFReloadMode;
import de.syreren.enums.AFReturnKeyType;
import de.syreren.net.AFJSONObject;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;

/**
 * Extras of a node, built from the node's "extras" object. Each value is read from the key named
 * like its getter without "get", e.g. getDataUrl reads "dataUrl" and getCachingExpires reads
 * "cachingExpires". Absent values give null.
 */
public class AFExtras implements Parcelable {

    /**
     * Backs every getter that has no field of its own; writeToParcel sends its text, so values
     * written into it with put survive parcelling.
     */
    private AFJSONObject json;
    /* Parsed once, because their readers throw or log on absent and unknown values. */
    private AFContext context;
    /**
     * This field and the five below stay null when their key is absent or when reading it throws
     * one of the caught exceptions.
     */
    private AFDefaultAction defaultAction;
    private AFFormElementType formElementType;
    private AFKeyboardCondition formAutoOpenKeyboard;
    private AFMapMarkerType mapMarkerType;
    private AFMapTransportType mapDefaultTransportType;
    private AFReloadMode cachingReloadMode;
    /* Set by NodeManager when caching, so they travel in the parcel on their own. */
    private Date cachingExpires;
    private Date cachingDeleteAfter;

    /**
     * Empty extras; every getter gives null, getContext an empty AFContext.
     */
    public AFExtras() {
        // An empty object, so every has check in the main constructor fails and all parsed fields
        // stay null.
        this(parse("{}"));
    }

    /**
     * json must not be null, because the constructor calls it straight away.
     */
    public AFExtras(AFJSONObject json) {
        this.json = json;
        // A missing "context" gives an AFContext with its defaults.
        this.context = new AFContext(json.getJSONObject("context"));
        // Each value is read inside its own try, so one failing read leaves only that field null
        // and the remaining values are still parsed.
        try {
            if (json.has("defaultAction")) this.defaultAction = json.getAFDefaultAction("defaultAction");
        } catch (JSONException e) { }
        try {
            if (json.has("formElementType")) this.formElementType = json.getAFFormElementType("formElementType");
        } catch (JSONException e) { }
        try {
            if (json.has("formAutoOpenKeyboard")) this.formAutoOpenKeyboard = json.getAFKeyboardCondition("formAutoOpenKeyboard");
        } catch (JSONException e) { }
        try {
            if (json.has("mapMarkerType")) this.mapMarkerType = json.getAFMapMarkerType("mapMarkerType");
        } catch (JSONException e) { }
        try {
            if (json.has("mapDefaultTransportType")) this.mapDefaultTransportType = json.getAFMapTransportType("mapDefaultTransportType");
        } catch (JSONException e) { }
        try {
            // Only this read also catches IllegalArgumentException, so a reload mode read that
            // throws it leaves the field null instead of failing the whole constructor.
            if (json.has("cachingReloadMode")) this.cachingReloadMode = json.getAFReloadMode("cachingReloadMode");
        } catch (JSONException | IllegalArgumentException e) { }
        try {
            // These dates come from the JSON here, but the setters or the parcel constructor may
            // replace them later.
            if (json.has("cachingExpires")) this.cachingExpires = json.getDate("cachingExpires");
        } catch (JSONException e) { }
        try {
            if (json.has("cachingDeleteAfter")) this.cachingDeleteAfter = json.getDate("cachingDeleteAfter");
        } catch (JSONException e) { }
    }

    /**
     * Constructor for parcelling; the cache dates come after the JSON, as they may have been set.
     */
    public AFExtras(Parcel parcel) {
        // Reads must mirror writeToParcel: JSON text, then expires, then delete-after. Example:
        // extras parcelled after setCachingExpires(null) come back with null even when their JSON
        // still holds "cachingExpires", because the assignments below run after this(...) has
        // parsed it.
        this(parse(parcel.readString()));
        this.cachingExpires = (Date) parcel.readSerializable();
        this.cachingDeleteAfter = (Date) parcel.readSerializable();
    }

    /**
     * Malformed text gives null instead of throwing.
     */
    private static AFJSONObject parse(String json) {
        try {
            return new AFJSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Gives null when the key is absent, otherwise its value (object, array or text) as JSON.
     */
    private JSON getJSON(String key) {
        // The has check comes first, so an absent key gives null without taking the exception
        // path.
        try {
            return json.has(key) ? json.getJSON(key) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Built once in the constructor; later changes to the JSON do not reach it.
     */
    public AFContext getContext() { return this.context; }
    public AFDefaultAction getDefaultAction() { return this.defaultAction; }
    public String getDefaultActionParameter() { return json.getString("defaultActionParameter"); }
    public Map<String, String> getSpecialNodesMap() { return json.getMapStringString("specialNodesMap"); }
    public String getLocalNodesKey() { return json.getString("localNodesKey"); }
    public String getPreloadUrlHash() { return json.getString("preloadUrlHash"); }
    public Integer getPreloadPageCount() { return json.getIntO("preloadPageCount"); }
    public String getNodePurpose() { return json.getString("nodePurpose"); }
    public String getTestId() { return json.getString("testId"); }
    public String getSubTitle() { return json.getString("subTitle"); }
    public String getBadge() { return json.getString("badge"); }
    public String getBadgeUrl() { return json.getString("badgeUrl"); }
    public JSON getDataContent() { return getJSON("dataContent"); }
    public String getDataUrl() { return json.getString("dataUrl"); }

    // Caching

    public Date getCachingExpires() { return this.cachingExpires; }
    /**
     * Changes only the field and never the JSON, so writeToParcel has to carry this value next to
     * the JSON text.
     */
    public void setCachingExpires(Date cachingExpires) { this.cachingExpires = cachingExpires; }
    public Date getCachingDeleteAfter() { return this.cachingDeleteAfter; }
    public void setCachingDeleteAfter(Date cachingDeleteAfter) { this.cachingDeleteAfter = cachingDeleteAfter; }
    public AFReloadMode getCachingReloadMode() { return this.cachingReloadMode; }
    public Boolean getCachingReloadWithoutViewUpdate() { return json.getBooleanO("cachingReloadWithoutViewUpdate"); }
    /**
     * Absent gives false.
     */
    public boolean getCachingClearOnDeleted() { return Boolean.TRUE.equals(json.getBooleanO("cachingClearOnDeleted")); }
    public Boolean getNoCache() { return json.getBooleanO("noCache"); }

    // Views

    public Boolean getDisableRefresh() { return json.getBooleanO("disableRefresh"); }
    public Boolean getHideBackButton() { return json.getBooleanO("hideBackButton"); }
    public Boolean getShowLockScreenDisabled() { return json.getBooleanO("showLockScreenDisabled"); }
    public Boolean getContainerHandlesTouch() { return json.getBooleanO("containerHandlesTouch"); }
    public Boolean getAllowShowNode() { return json.getBooleanO("allowShowNode"); }
    public Integer getActiveTab() { return json.getIntO("activeTab"); }
    public Boolean getAllowSwipeBetweenTabs() { return json.getBooleanO("allowSwipeBetweenTabs"); }
    public Integer getGalleryMaxItems() { return json.getIntO("galleryMaxItems"); }
    public Integer getTimerInterval() { return json.getIntO("timerInterval"); }
    public String getWebViewBaseUrl() { return json.getString("webViewBaseUrl"); }
    public String getWebViewUrlSuffix() { return json.getString("webViewUrlSuffix"); }
    public String getWebViewUrlParameter() { return json.getString("webViewUrlParameter"); }
    public Integer getMaximumLoadingTime() { return json.getIntO("maximumLoadingTime"); }

    /**
     * A null url removes the key.
     */
    public void setWebViewBaseUrl(String webViewBaseUrl) {
        try {
            // Unlike the cache dates, this writes into the JSON itself, so getWebViewBaseUrl and
            // the parcel text both see the new url.
            json.put("webViewBaseUrl", webViewBaseUrl);
        } catch (JSONException e) { }
    }

    // Map

    public Double getLatitude() { return json.getDoubleO("latitude"); }
    public Double getLongitude() { return json.getDoubleO("longitude"); }
    public AFMapMarkerType getMapMarkerType() { return this.mapMarkerType; }
    public String getMapMarkerData() { return json.getString("mapMarkerData"); }
    public AFMapTransportType getMapDefaultTransportType() { return this.mapDefaultTransportType; }

    // Forms

    public AFFormElementType getFormElementType() { return this.formElementType; }
    public String getFormDataKey() { return json.getString("formDataKey"); }
    public String getFormDependentDataKeys() { return json.getString("formDependentDataKeys"); }
    public Boolean getFormMultipleValuesForDataKey() { return json.getBooleanO("formMultipleValuesForDataKey"); }
    public JSON getFormValues() { return getJSON("formValues"); }
    public String getFormText() { return json.getString("formText"); }
    public String getFormPlaceholder() { return json.getString("formPlaceholder"); }
    public Boolean getFormReadOnly() { return json.getBooleanO("formReadOnly"); }
    public Boolean getFormMultiline() { return json.getBooleanO("formMultiline"); }
    public Boolean getFormIsPassword() { return json.getBooleanO("formIsPassword"); }
    public Boolean getFormHidden() { return json.getBooleanO("formHidden"); }
    /**
     * Unlike the form element type and the auto-open condition, these two enum values are read
     * from the JSON on every call instead of being cached in the constructor.
     */
    public AFKeyboardLayout getFormKeyboardLayout() { return json.getAFKeyboardLayout("formKeyboardLayout"); }
    public AFReturnKeyType getFormReturnKeyType() { return json.getAFReturnKeyType("formReturnKeyType"); }
    public AFKeyboardCondition getFormAutoOpenKeyboard() { return this.formAutoOpenKeyboard; }
    public String getFormValidationExpression() { return json.getString("formValidationExpression"); }
    public String getFormValidationErrorMessage() { return json.getString("formValidationErrorMessage"); }
    public JSON getFormRules() { return getJSON("formRules"); }

    // Parcelable methods

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This write order fixes what the parcel constructor reads: JSON text, then expires, then
        // delete-after; the flags argument is not used.
        parcel.writeString(this.json.toString());
        parcel.writeSerializable(this.cachingExpires);
        parcel.writeSerializable(this.cachingDeleteAfter);
    }

    /**
     * Raw Creator that Android uses to rebuild instances through the parcel constructor.
     */
    public static final Creator CREATOR
            = new Creator() {

        public AFExtras createFromParcel(Parcel in) {
            return new AFExtras(in);
        }

        public AFExtras[] newArray(int size) {
            // Array of the requested size with every slot null, for the parcel machinery to fill.
            return new AFExtras[size];
        }
    };
}
