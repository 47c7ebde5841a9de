/*
 * Draws one stroke on the signature pad through raw touch events, saves, and checks the result is
 * a PNG file whose pixels show the ink on the stroke and white away from it.
 */
package com.talrifen.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes bitmaps really render, so the decoded file's pixels reflect what was
 * drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureActivityTest {

    @Test
    public void drawnSignatureComesBackAsAnImageFile() {
        SignatureActivity activity = Robolectric.buildActivity(SignatureActivity.class).setup().visible().get();
        // The touch-handling pad is the first child of the signaturePad container.
        View pad = ((ViewGroup) activity.findViewById(R.id.signaturePad)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // All three events share one timestamp, and the stroke runs from (20,20) through (120,60)
        // to (200,100).
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 100, 0));

        activity.findViewById(R.id.saveBtn).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        File file = new File(shadow.getResultIntent().getData().getPath());
        assertTrue(file.getName().endsWith(".png"));
        Bitmap image = BitmapFactory.decodeFile(file.getPath());
        // The saved image is as wide as the pad view, so pad coordinates map straight onto image
        // pixels.
        assertEquals(pad.getWidth(), image.getWidth());
        int ink = ContextCompat.getColor(activity, R.color.signature_ink);
        // (70,40) is the midpoint of the segment from (20,20) to (120,60), so it must carry the
        // ink colour.
        assertEquals(ink, image.getPixel(70, 40));
        // A point near the bottom-left corner lies far from the stroke, so the background must be
        // saved as opaque white.
        assertEquals(0xFFFFFFFF, image.getPixel(5, image.getHeight() - 5));
    }
}
