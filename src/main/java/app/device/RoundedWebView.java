/*
 * Draws a WebView with its content clipped to a rectangle with rounded corners of radius 25
 * pixels, sized from the last onSizeChanged call.
 */
package app.device;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.webkit.WebView;

import net.pelrevex.display4.core.TheApp;

public class RoundedWebView extends WebView {
    private int width,height;
    protected void onDraw(Canvas canvas){
        Path path = new Path();
        float radius = 25;
        // Width and height start at 0, so a draw before the first size change clips to an empty
        // rectangle.
        path.addRoundRect(new RectF(0, 0,this.width,this.height),radius,radius, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
    protected void onSizeChanged(int w, int h, int ow, int oh){
        this.width = w;
        this.height = h;

        super.onSizeChanged(w, h, ow, oh);
    }
    protected RoundedWebView() {
        super(TheApp.getContext());
    }
    // The constructor that code calls.
    public RoundedWebView(Context context) {
        super(context);
    }
}
