package com.google.mlkit.vision.codescanner;

/** Stand-in for ML Kit's GmsBarcodeScannerOptions. */
public final class GmsBarcodeScannerOptions {

    public final int formats;

    private GmsBarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public static final class Builder {

        private int formats;

        /**
         * Takes a single format, unlike ML Kit's builder, which also accepts further formats as
         * varargs.
         */
        public Builder setBarcodeFormats(int format) {
            formats = format;
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions(formats);
        }
    }
}
