/*
 * Image view that sizes itself to its drawable's aspect ratio, filling either the width or the
 * height the parent offers.
 */
package com.belrato.filapp.CustomLayoutComponents;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ResizableImageView extends AppCompatImageView {
    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizableImageView (Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if (d == null) {
            super.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        } else {
            int imageHeight = d.getIntrinsicHeight();
            int imageWidth = d.getIntrinsicWidth();
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // Width/height ratios of the image and of the available space. Each is 0 when its
            // height is 0.
            float imageWidthToHeight = imageHeight > 0 ? imageWidth / (float) imageHeight : 0;
            float spaceWidthToHeight = height > 0 ? width / (float) height : 0;

            // A relatively wider image keeps the width and derives the height, otherwise the
            // reverse; a 200x100 image in 600x900 space (ratios 2 and 0.67) measures 600x300. A
            // zero space height makes that ratio 0, so the width is kept.
            if (imageWidthToHeight >= spaceWidthToHeight) {
                height = width * imageHeight / imageWidth;
            } else {
                width = height * imageWidth / imageHeight;
            }

            setMeasuredDimension(width, height);
        }
    }
}
