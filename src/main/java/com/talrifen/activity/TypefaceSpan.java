package com.talrifen.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.talrifen.model.Utils;

/**
 * Sets a font from the app's assets on the text it spans, e.g. "fonts/Roboto-Light.ttf" on a
 * screen's title.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public TypefaceSpan(Context context, String fontPath) {
        typeface = Utils.loadFontTypeface(context, fontPath);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
