/*
 * Shows network-loaded images blurred, by blurring each non-null bitmap before it is displayed.
 */
package co.zalravel.ui.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class BlurNetworkImageView extends NetworkImageView {
    public BlurNetworkImageView(Context context) {
        super(context);
        initBlur();
    }
    public BlurNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBlur();
    }
    public BlurNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBlur();
    }
    private void initBlur() {

    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap skips the blur and reaches super unchanged. Otherwise super gets the copy
        // that BitmapBlur returns for the argument 24.
        if(bitmap!=null)
            bitmap= BitmapBlur.blur(getContext(),bitmap,24);
        super.setImageBitmap(bitmap);
    }
}
