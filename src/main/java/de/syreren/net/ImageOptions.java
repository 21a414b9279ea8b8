package de.syreren.net;

/**
 * Options for a network operation
 */
public class ImageOptions extends NetworkOptions {
    /**
     * Delivery Mode of the images
     */
    public enum DeliveryMode {
        /**
         * Deliver only the image in highest possible quality
         */
        highQuality,

        /**
         * Return an image in low quality first and a better image later
         */
        opportunistic,

        /**
         * Return an image as fast as we can, quality might not be good
         */
        fast
    }

    /**
     * the delivery mode
     */
    public DeliveryMode deliveryMode = DeliveryMode.highQuality;

    /**
     * target width (if needed)
     */
    public int width;

    /**
     * target height (if needed)
     */
    public int height;

    /**
     * preload this image
     */
    public boolean preload = false;

    /**
     * width and height stay 0, so decodeBitmap decodes at full size.
     */
    public ImageOptions(String url, DeliveryMode deliveryMode) {
        super(url);
        this.deliveryMode = deliveryMode;
    }

    /**
     * With preload true, getImageSync keeps the bitmap out of the memory cache.
     */
    public ImageOptions(String url, DeliveryMode deliveryMode, boolean preload) {
        super(url);
        this.deliveryMode = deliveryMode;
        this.preload = preload;
    }

    /**
     * Downsampling applies only when width times height is positive; a product of 0 decodes at
     * full size.
     */
    public ImageOptions(String url, int width, int height, DeliveryMode deliveryMode) {
        super(url);

        this.width = width;
        this.height = height;
        this.deliveryMode = deliveryMode;
    }
}
