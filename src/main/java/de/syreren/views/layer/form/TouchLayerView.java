/*
 * Lets the user tap a drawn area and keeps the tapped points as fractions of the view's width and
 * height. A custom view draws each point, either as the layer's bitmap centred on the point or as
 * a filled circle in the layer's colour. On each tap the touch listener adds a point, drops the
 * oldest one once the count limit is reached, writes the result to the form data and redraws. init
 * reads the layer settings at construction and on update, while load and unload fetch and release
 * the bitmap.
 */
package de.syreren.views.layer.form;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import de.syreren.BackendService;
import de.syreren.events.RedirectHandler;
import de.syreren.layers.Layer;
import de.syreren.layers.subLayer.form.TouchLayer;
import de.syreren.net.ImageManager;
import de.syreren.net.ImageOptions;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.LayerContext;

import java.util.concurrent.CopyOnWriteArrayList;

public class TouchLayerView extends FormLayerView {
    private final Paint paint = new Paint();
    /**
     * Points are stored as fractions of the view size rather than pixels, so they stay in place if
     * the view is resized; onDraw iterates over a snapshot of this list, so touches that change it
     * during a draw do not disturb that draw.
     */
    private final CopyOnWriteArrayList<Coords> points = new CopyOnWriteArrayList<>();

    /**
     * Maximum number of kept points; a negative value means there is no limit.
     */
    private int count;
    /**
     * Width and height are set only in onDraw, so they stay 0 and taps are ignored until the view
     * has been drawn once.
     */
    private int width;
    private int height;

    private String image;
    private Bitmap imageBitmap;
    /**
     * Half the bitmap size, subtracted when drawing so that the bitmap is centred on the point
     * rather than hanging from its top-left corner.
     */
    private float imageBitmapHalfWidth;
    private float imageBitmapHalfHeight;

    private double radius;
    private String keyX;
    private String keyY;
    private int colorValue;

    public TouchLayerView(LayerContext context, TouchLayer touchLayer) {
        super(context, touchLayer);

        this.view = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                height = canvas.getHeight();
                width = canvas.getWidth();
                // The bitmap is drawn only when an image is configured and its bitmap has arrived;
                // until then the circles are drawn. For example, a 40x40 bitmap at fraction (0.5,
                // 0.5) on a 200x100 canvas is drawn with its corner at (80, 30).
                if(image != null && imageBitmap != null){
                    for (Coords point : points) {
                        float x = point.x * width - imageBitmapHalfWidth;
                        float y = point.y * height - imageBitmapHalfHeight;
                        canvas.drawBitmap(imageBitmap, x, y, paint);
                    }
                }else{
                    paint.setColor(colorValue);

                    // The fractions are scaled back to pixels, so a tap at x 0.25 on a 400 px
                    // canvas is drawn at x 100.
                    for (Coords point : points) {
                        float x = point.x * width;
                        float y = point.y * height;
                        canvas.drawCircle(x, y, (float) radius, paint);
                    }
                }
            }
        };

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                // Only the down event adds a point; it is consumed even before the view has been
                // measured, and every other action returns false.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    if(height > 0 && width > 0) {
                        Coords point = new Coords();
                        point.x = event.getX() / width;
                        point.y = event.getY() / height;

                        // With a count of 3 the first three taps are appended, and the fourth
                        // removes the oldest point and appends the new one, giving a sliding
                        // window. With a count of 0 the list stays empty.
                        if(count < 0 || points.size() < count){
                            points.add(point);
                        }else{
                            if(points.size() > 0){
                                points.remove(0);
                                points.add(point);
                            }
                        }
                        // The form value is written before the redraw is requested, so data and
                        // display change on the same tap.
                        writeValues();
                        v.invalidate();
                    }
                    result = true;
                }
                return result;
            }
        });
        // init runs only after the view has been created, because getBitmap's callback invalidates
        // the view.
        init(touchLayer);

        setVisibility();
    }

    @Override
    public void update(LayerContext context, Layer layer) {
        super.update(context, layer);
        if(layer instanceof TouchLayer){
            init((TouchLayer) layer);
        }
    }

    private void writeValues() {
        // Values are written only in single-point mode; with any other count taps are drawn but
        // nothing is stored.
        if(count == 1){
            if(points.size() > 0){
                Coords point = points.get(0);
                // Stored as "x,y" fractions, for example "0.5,0.25". If keys are configured, each
                // coordinate is also passed to data together with keyX or keyY.
                putData(point.x + "," + point.y);

                if(keyX != null && data != null){
                    data.put(point.x, keyX);
                }

                if(keyY != null && data != null){
                    data.put(point.y, keyY);
                }
            }else{
                // An empty value is written when no point exists.
                putData("");
            }
        }
    }

    private void init(TouchLayer touchLayer) {
        // The old bitmap and its image usage are released before the new settings are read, so a
        // changed image never shows the stale bitmap.
        imageBitmap = null;
        if(image != null){
            unregisterImageUsage(image);
        }
        count = touchLayer.getCount();
        image = touchLayer.getImage();
        radius = touchLayer.getRadius();
        // The colour string is parsed with "#000000" passed as the fallback.
        colorValue = SystemHelper.parseColor(touchLayer.getColor(), "#000000");
        keyX = touchLayer.getKeyX();
        keyY = touchLayer.getKeyY();

        // If the layer is not loaded yet, the bitmap is fetched later by load instead.
        if(isLoaded.get()){
            getBitmap();
        }
    }

    @Override
    public void load(boolean forceLoad) {
        // Does nothing when the layer is already loaded, unless forceLoad is set.
        if(forceLoad || !isLoaded.get()){
            super.load(forceLoad);
            getBitmap();
        }
    }

    @Override
    public void unload() {
        super.unload();
        // The bitmap reference is dropped so the view draws circles until the layer is loaded
        // again.
        if(image != null && imageBitmap != null){
            imageBitmap = null;
            unregisterImageUsage(image);
        }
    }

    private void getBitmap(){
        if(activity != null && image != null){
            // getBitmap itself is passed as the Runnable to getBackendService; the image manager
            // is asked for the image only when a service is returned right away.
            BackendService backendService = activity.getBackendService(new Runnable() {
                @Override
                public void run() {
                    getBitmap();
                }
            });

            if(backendService != null){
                backendService.getImageManager().getImage(new ImageOptions(image, ImageOptions.DeliveryMode.opportunistic), new ImageManager.ImageCallback() {
                    @Override
                    public void gotImage(Bitmap bitmap) {
                        // A null bitmap is ignored, so whatever was drawn before stays.
                        if (bitmap == null)
                            return;
                        imageBitmap = bitmap;
                        // The half sizes are set before the invalidate so the next draw centres
                        // the new bitmap.
                        imageBitmapHalfWidth = imageBitmap.getWidth() / 2f;
                        imageBitmapHalfHeight = imageBitmap.getHeight() / 2f;
                        view.invalidate();
                    }

                    @Override
                    public void gotRedirect(String url) {
                        RedirectHandler.redirect(url);
                    }
                });
            }
        }
    }

    private static class Coords{
        float x, y;
    }
}
