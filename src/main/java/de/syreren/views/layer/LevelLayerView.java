/*
 * Shows a spirit level: a filled background, a cross of axis bars through the centre, and a bubble
 * that the device's acceleration moves away from the centre. The bubble is drawn as a circle or a
 * loaded image. The view registers for acceleration updates when built, redraws on each update,
 * and deregisters on destroy. Settings come from the layer through init, which both the
 * constructor and update call. A bubble image is fetched through the backend service's image
 * manager, and its usage is unregistered when it is replaced or the view is destroyed.
 */
package de.syreren.views.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import de.syreren.BackendService;
import de.syreren.BaseActivity;
import de.syreren.events.RedirectHandler;
import de.syreren.layers.Layer;
import de.syreren.layers.subLayer.LevelLayer;
import de.syreren.net.ImageManager;
import de.syreren.net.ImageOptions;
import de.syreren.utils.SystemHelper;
import de.syreren.utils.context.LayerContext;

class LevelLayerView extends LayerView implements BaseActivity.AccelerationListener  {
    /**
     * Latest sensor readings read by onDraw; each change triggers a redraw.
     */
    private float accelerationX;
    private float accelerationY;
    private boolean xEnabled;
    private boolean yEnabled;
    /**
     * Color strings are kept next to their parsed values: onDraw checks the strings and paints
     * with the values.
     */
    private String backgroundColor;
    private String axisColor;
    private String bubbleColor;
    private String bubbleImage;
    private final Paint paint = new Paint();
    private int backgroundColorValue;
    private int axisColorValue;
    private int bubbleColorValue;
    private Bitmap bubbleBitmap;
    /**
     * Half the bitmap size, so the image is centred on the bubble point.
     */
    private float bubbleBitmapHalfWidth;
    private float bubbleBitmapHalfHeight;

    LevelLayerView(LayerContext context, LevelLayer layer) {
        super(context, layer);
        accelerationX = 0;
        accelerationY = 0;
        xEnabled = true;
        yEnabled = true;

        view = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                // Allow the Views paint method to do whatever it needs to
                super.onDraw(canvas);
                int height = canvas.getHeight();
                int width = canvas.getWidth();

                if (backgroundColor != null) {
                    paint.setColor(backgroundColorValue);
                    canvas.drawRect(0,0, width, height, paint);
                }
                float posX;
                float posY;

                if (axisColor != null) {
                    paint.setColor(axisColorValue);
                    // Axis bars are 4 pixels thick and centred on the middle of the view.
                    canvas.drawRect(width/2f - 2,0, width/2f + 2, height, paint);
                    canvas.drawRect(0,height/2f - 2, width, height/2f + 2, paint);
                }
                if (xEnabled) {
                    // Acceleration maps linearly onto the half width. With width 400, x 2.5 gives
                    // 200 times 1.5, which is 300; an x of 5 or more reaches the edge and is
                    // clamped below. The y axis is inverted, so positive y moves the bubble up.
                    posX = width / 2f * (1 + accelerationX * 0.2f);
                } else {
                    posX = width / 2f;
                }

                if (yEnabled) {
                    posY = height / 2f * (1 - accelerationY * 0.2f);
                } else {
                    posY = height / 2f;
                }
                // Clamping keeps the bubble's centre inside the view.
                posX = posX < 0 ? 0 : posX > width ? width : posX;
                posY = posY < 0 ? 0 : posY > height ? height : posY;

                // no image set, draw circle
                if (bubbleColor != null && bubbleBitmap == null) {
                    paint.setColor(bubbleColorValue);

                    // The circle radius is fixed at 20 pixels.
                    canvas.drawCircle(posX,  posY, 20, paint);
                } else if (bubbleBitmap != null) {
                    canvas.drawBitmap(bubbleBitmap, posX - bubbleBitmapHalfWidth, posY - bubbleBitmapHalfHeight, paint);
                }
            }
        };

        // Registered for the life of the view; onDestroy deregisters it.
        activity.accelerationSensorNeeded(this);
        init(layer);
        setVisibility();
    }

    @Override
    public void update(LayerContext context, Layer layer) {
        super.update(context, layer);
        if (layer instanceof LevelLayer) {
            init((LevelLayer)layer);
        }
    }

    /**
     * Reapplies all layer settings; missing values fall back to the defaults given here.
     */
    private void init(LevelLayer layer) {
        xEnabled = SystemHelper.getNullable(layer.getXEnabled(), true).booleanValue();
        yEnabled = SystemHelper.getNullable(layer.getYEnabled(), true).booleanValue();
        backgroundColor = SystemHelper.getNullable(layer.getBackgroundColor(), "#00000000");
        backgroundColorValue = SystemHelper.parseColor(backgroundColor, "#00000000");
        axisColor = SystemHelper.getNullable(layer.getAxisColor(), "#000000");
        axisColorValue = SystemHelper.parseColor(axisColor, "#000000");
        bubbleColor = SystemHelper.getNullable(layer.getBubbleColor(), "#000000");
        bubbleColorValue = SystemHelper.parseColor(bubbleColor, "#000000");
        // A loaded image's usage is released before switching, and the bubble falls back to the
        // circle until a new image arrives.
        if (bubbleImage != null && bubbleBitmap != null) {
            bubbleBitmap = null;
            unregisterImageUsage(bubbleImage);
        }
        bubbleImage = layer.getBubbleImage();

        if (bubbleImage != null) {
            getBitmap();
        }
    }

    private void getBitmap() {
        if (activity != null) {
            // The Runnable passed to getBackendService calls this method again. When no service is
            // returned now, no request is made here.
            BackendService backendService = activity.getBackendService(new Runnable() {
                @Override
                public void run() {
                    getBitmap();
                }
            });

            if (backendService != null) {
                backendService.getImageManager().getImage(new ImageOptions(bubbleImage, ImageOptions.DeliveryMode.opportunistic), new ImageManager.ImageCallback() {
                    @Override
                    public void gotImage(Bitmap bitmap) {
                        // A null bitmap keeps the previous state. No redraw is requested, so the
                        // image appears at the next invalidate, such as the next acceleration
                        // change.
                        if (bitmap == null)
                            return;
                        bubbleBitmap = bitmap;
                        bubbleBitmapHalfWidth = (float)bubbleBitmap.getWidth() / 2.0f;
                        bubbleBitmapHalfHeight = (float)bubbleBitmap.getHeight() / 2.0f;
                    }

                    @Override
                    public void gotRedirect(String redirectURL) {
                        RedirectHandler.redirect(redirectURL);
                    }
                });
            }
        }
    }

    @Override
    public void accelerationChanged(float x, float y, float z) {
        accelerationX = x;
        accelerationY = y;
        view.invalidate();
    }

    @Override
    public void onDestroy() {
        activity.deregisterAccelerationListener(this);
        if (bubbleImage != null && bubbleBitmap != null) {
            bubbleBitmap = null;
            unregisterImageUsage(bubbleImage);
        }
        super.onDestroy();
    }
}
