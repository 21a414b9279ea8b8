package me.dm7.barcodescanner.core;

public final class R {
    public static final class layout {
        public static final int merge_camera_preview_view_finder = 0x7f040055;
    }

    public static final class id {
        public static final int camera_preview  = 0x7f100152;
        public static final int view_finder_view = 0x7f100153;

    }

    public static final class integer {
        public static final int viewfinder_border_length = 0x7f0b0000;
        public static final int viewfinder_border_width  = 0x7f0b0001;
    }

    public static final class color {
        public static final int viewfinder_border = 0x7f0e0074;
        public static final int viewfinder_laser  = 0x7f0e0075;
        public static final int viewfinder_mask   = 0x7f0e0076;
    }

    // read by BarcodeScannerView; the attr ids are fixed in res/values/public.xml
    public static final class styleable {
        public static final int[] BarcodeScannerView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005,
            0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b
        };
        public static final int BarcodeScannerView_shouldScaleToFill = 0;
        public static final int BarcodeScannerView_laserEnabled      = 1;
        public static final int BarcodeScannerView_laserColor        = 2;
        public static final int BarcodeScannerView_borderColor       = 3;
        public static final int BarcodeScannerView_maskColor         = 4;
        public static final int BarcodeScannerView_borderWidth       = 5;
        public static final int BarcodeScannerView_borderLength      = 6;
        public static final int BarcodeScannerView_roundedCorner     = 7;
        public static final int BarcodeScannerView_cornerRadius      = 8;
        public static final int BarcodeScannerView_squaredFinder     = 9;
        public static final int BarcodeScannerView_borderAlpha       = 10;
        public static final int BarcodeScannerView_finderOffset      = 11;
    }
}
