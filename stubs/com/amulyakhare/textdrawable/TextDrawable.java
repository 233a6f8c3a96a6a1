// Stand-in for the TextDrawable library (com.amulyakhare.textdrawable), which no registry serves:
// only what AlbumArtLoader calls.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * A filled circle of one colour with white text centred on it.
 */
public class TextDrawable extends ShapeDrawable {
    private final String text;
    /**
     * The text paint keeps the default typeface, while the library's builder defaults to a light
     * sans-serif face.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TextDrawable(String text, int color) {
        super(new OvalShape());
        this.text = text;
        getPaint().setColor(color);
        getPaint().setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        float baseline = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, r.exactCenterX(), baseline, textPaint);
    }

    /**
     * Serves as both the config and the shape builder.
     */
    public static class Builder {
        private boolean toUpperCase;

        public Builder beginConfig() {
            return this;
        }

        public Builder toUpperCase() {
            toUpperCase = true;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(toUpperCase ? text.toUpperCase() : text, color);
        }
    }
}
