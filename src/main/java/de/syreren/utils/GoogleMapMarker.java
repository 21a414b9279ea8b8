/*
 * Builds Google Maps MarkerOptions for one position and title, styled by an AFMapMarkerType. The
 * styles are a tinted drawable pin, a default pin hued from a color, a downloaded image, or a
 * FontAwesome glyph drawn into a bitmap. The rich constructor dispatches to one private builder,
 * and each builder fills mOptions and mPosition; the two short constructors make markers with the
 * default icon. For image markers the options are set only when the image callback delivers a
 * bitmap.
 */
package de.syreren.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.orhanobut.logger.Logger;

import de.syreren.BackendService;
import de.syreren.BaseActivity;
import de.syreren.enums.AFMapMarkerType;
import de.syreren.events.RedirectHandler;
import de.syreren.net.ImageManager;
import de.syreren.net.ImageOptions;

public class GoogleMapMarker {

    public static final String TAG = "GoogleMapMarker";
    private MarkerOptions mOptions;
    private LatLng mPosition;

    public GoogleMapMarker(final BaseActivity activity, final LatLng position, final String title, final String data, Context ctx, AFMapMarkerType type) {
        // The type goes through getNullable with pin as the fallback. Depending on the type, data
        // is read as a color, an image URL, or "iconName,color".
        switch (SystemHelper.getNullable(type, AFMapMarkerType.pin)) {
            case pin:
                createColorPin(position, title, data, ctx);
                break;
            case realPin:
                createRealColorPin(position, title, data);
                break;
            case image:
                createImageMarker(activity, position, title, data);
                break;
            case fontAwesome:
                createFontAwesomePin(position, title, data);
                break;
        }
    }

    private void createRealColorPin(LatLng position, String title, String color) {
        int colorId = SystemHelper.parseColor(color, "#ff0000");
        float[] hsv = new float[3];
        // The hue picks the default marker color and the saturation becomes its opacity. For
        // example, "#ff8080" gives hue 0 and saturation about 0.5, a half-transparent red pin.
        Color.colorToHSV(colorId, hsv);
        mOptions = new MarkerOptions().position(position).title(title)
                .alpha(hsv[1])
                .icon(BitmapDescriptorFactory.
                        defaultMarker(hsv[0]));
        mPosition = position;
    }

    private void createColorPin(LatLng position, String title, String color, Context ctx) {
        int myColor = SystemHelper.parseColor(color, "#ff0000");
        Logger.d("parsed color: " + myColor);
        // A decoded resource bitmap is immutable, so a mutable copy in the same config is drawn
        // into, using ARGB_8888 when the config is unknown.
        Bitmap iconTemp = BitmapFactory.decodeResource(ctx.getResources(), de.syreren.R.drawable.map_marker);
        Bitmap.Config config = iconTemp.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }

        Bitmap bitmap = iconTemp.copy(config, true);

        Canvas canvas = new Canvas(bitmap);
        Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // LightingColorFilter multiplies each channel by the parsed color, so white areas of the
        // drawable take that color and black stays black. The add value 1 only nudges blue.
        ColorFilter filter = new LightingColorFilter(myColor, 1);
        myPaint.setColorFilter(filter);
        canvas.drawBitmap(iconTemp, 0, 0, myPaint);

        // Scaled to a fixed 128 by 128, whatever the drawable's own shape.
        bitmap = Bitmap.createScaledBitmap(bitmap, 128, 128, true);

        mOptions = new MarkerOptions().position(position).title(title)
                .icon(BitmapDescriptorFactory.
                        fromBitmap(bitmap));
        mPosition = position;
    }

    private void createImageMarker(final BaseActivity activity, final LatLng position, final String title, final String url) {
        Logger.d("url to load: " + url);
        // When this returns null nothing is built now; the Runnable calls this method again with
        // the same arguments.
        final BackendService backendService = activity.getBackendService(new Runnable() {
            @Override
            public void run() {
                createImageMarker(activity, position, title, url);
            }
        });
        if (backendService != null) {
            final ImageOptions options = new ImageOptions(url, ImageOptions.DeliveryMode.opportunistic);
            backendService.getImageManager().getImage(options, new ImageManager.ImageCallback() {
                @Override
                public void gotImage(Bitmap bitmap) {
                    if (bitmap == null)
                        return;
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // The longer side becomes 128 and the other keeps the ratio: 256 by 128
                    // becomes 128 by 64, and 100 by 200 becomes 64 by 128. A square takes the else
                    // branch and ends at 128 by 128. A zero dimension leaves no marker.
                    if (width != 0 && height != 0) {
                        float ratio = (float) width / height;
                        if (width > height) {
                            width = 128;
                            height = (int) (128.0f / ratio);

                        } else {
                            height = 128;
                            width = (int) (128.0f * ratio);
                        }
                        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                        mOptions = new MarkerOptions().position(position).title(title)
                                .icon(BitmapDescriptorFactory.
                                        fromBitmap(bitmap));
                        mPosition = position;
                    }
                }

                @Override
                public void gotRedirect(String url) {
                    // Redirects reported by the image manager go to RedirectHandler, and no marker
                    // is built.
                    RedirectHandler.redirect(url);
                }
            });
        }
    }

    private void createFontAwesomePin(LatLng position, String title, String data) {
        // Split at the first comma only, so "map-marker,#ff0000" yields the icon name and the
        // color. Without a comma the glyph is black.
        String[] dataArray = data.split(",", 2);
        String iconName = dataArray[0];
        String color;
        if (dataArray.length > 1) {
            color = dataArray[1];
        } else {
            color = "#000000";
        }
        Logger.d("FontAwesome: " + iconName + " color: " + color);


        Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(SystemHelper.parseColor(color, "#000000"));
        paint.setTypeface(TypefaceManager.getTypeface("FontAwesome"));
        // The text size equals the bitmap edge, so the glyph fills roughly the whole 128-pixel
        // square.
        paint.setTextSize(128.0f);
        String text = FontAwesomeHelper.getIcon(iconName);
        Rect bounds = new Rect();
        // Bounds are measured for the first character only.
        paint.getTextBounds(text, 0, 1, bounds);
        // Centers the measured box. With bounds width 100, height 110 and bottom 10, x is 14 and
        // the baseline is 119 minus 10 = 109, so the glyph spans pixels 9 to 119.
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        int y = (bitmap.getHeight() + bounds.height()) / 2;
        canvas.drawText(text, x, y - bounds.bottom, paint);
        mOptions = new MarkerOptions().position(position).title(title)
                .icon(BitmapDescriptorFactory.
                        fromBitmap(bitmap));
        mPosition = position;

    }

    /**
     * Markers from this and the next constructor use the default Maps icon.
     */
    public GoogleMapMarker(LatLng position, String title) {

        mOptions = new MarkerOptions().position(position).title(title);
        mPosition = position;
    }

    public GoogleMapMarker(LatLng position) {

        mOptions = new MarkerOptions().position(position);
        mPosition = position;
    }


    /**
     * Null for an image marker whose bitmap has not arrived.
     */
    public MarkerOptions get() {
        return mOptions;
    }

    public LatLng getPosition() {
        return mPosition;
    }

}
