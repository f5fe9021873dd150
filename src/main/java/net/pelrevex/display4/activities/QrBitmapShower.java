/*
 * Runnable that MainActivity.loadQrCode posts to the UI thread: it makes the activity's QR layout
 * visible and shows the freshly drawn QR bitmap in its image view.
 */
package net.pelrevex.display4.activities;

import android.graphics.Bitmap;
import android.view.View;

class QrBitmapShower implements Runnable {

    final MainActivity activity;
    final Bitmap qrBitmap;

    QrBitmapShower(MainActivity activity, Bitmap qrBitmap) {
        this.activity = activity;
        this.qrBitmap = qrBitmap;
    }

    @Override
    public void run() {
        activity.binding.qrCodeLayout.setVisibility(View.VISIBLE);
        activity.binding.qrCodeImage.setImageBitmap(qrBitmap);
    }

}
