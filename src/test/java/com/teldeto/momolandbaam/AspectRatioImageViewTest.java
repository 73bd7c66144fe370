/*
 * Robolectric check of how AspectRatioImageView measures itself when it is built from an attribute
 * set and given a drawable whose intrinsic size sets the ratio.
 */
package com.teldeto.momolandbaam;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void heightFollowsTheDrawablesProportions() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // Only the adjust attribute is set, with both of its flags.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new android.graphics.drawable.ShapeDrawable() {
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        });
        // Both sides are capped at 300 but not fixed, so the view may choose its size within them.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        // The 200 by 100 drawable has a 2:1 ratio. The width takes the full 300 and the height
        // follows as 300 * 100 / 200 = 150.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
