/*
 * Volley network image view that runs each non-null bitmap through ApiClient.cropToShape with a
 * stored radius before showing it, except when that radius is 3. A bitmap can also be given
 * without a URL through setDeferredBitmap, which stores it and requests a layout so that onLayout
 * applies it. Starting a URL load clears that pending state.
 */
package co.zalravel.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import co.zalravel.tool.ApiClient;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class BridgeNetworkImageView extends NetworkImageView {

    public static final String TAG = BridgeNetworkImageView.class.getSimpleName();
    /**
     * Radius passed to ApiClient.cropToShape; the value 3 means setImageBitmap shows the bitmap
     * uncropped.
     */
    private int cornerRadius;

    private boolean pendingBitmapUpdate;
    private Bitmap pendingBitmap;

    public BridgeNetworkImageView(Context context) {
        super(context, null);
    }

    public BridgeNetworkImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
    }

    public BridgeNetworkImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);


    }

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        // Plain URL loads use radius 3, which setImageBitmap treats as no crop, so only
        // setImageUrlRounded with another radius or setDeferredBitmap gives cropped images.
        setImageUrlRounded(url, imageLoader, 3);

    }
    public void setImageUrlRounded(String url, ImageLoader imageLoader, int cornerRadius){
        // Dropping the pending flag keeps onLayout from overwriting the network image with an
        // earlier deferred bitmap.
        pendingBitmapUpdate = false;
        this.cornerRadius = cornerRadius;
        super.setImageUrl(url, imageLoader);
    }
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap != null && cornerRadius != 3) {
            bitmap = ApiClient.cropToShape(bitmap, cornerRadius);
            super.setImageBitmap(bitmap);
        } else {
            super.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The flag is not cleared here, so every layout after a deferred set applies the pending
        // bitmap again until a URL load resets it.
        if (pendingBitmapUpdate) {
            setImageBitmap(pendingBitmap);
        }
    }

    public void setDeferredBitmap(Bitmap bitmap, int cornerRadius) {
        // A non-null bitmap is applied at the next layout with the given radius; setImageBitmap
        // leaves it uncropped when that radius is 3.
        if (bitmap != null) {
            this.cornerRadius = cornerRadius;
            pendingBitmapUpdate = true;
        }

        pendingBitmap = bitmap;
        requestLayout();
    }
}
