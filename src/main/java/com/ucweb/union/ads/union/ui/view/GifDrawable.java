/*
 * Drawable that animates a GIF decoded once by android.graphics.Movie: draw picks the frame from
 * the time elapsed since the first draw, scales the movie to the bounds, and schedules another
 * draw while the movie has a duration. Alpha and color filter go into the one Paint used for
 * drawing, and the intrinsic size is the movie's own.
 */
package com.ucweb.union.ads.union.ui.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.InputStream;

/**
 * Plays a GIF in a loop, scaled to the bounds. Throws on bytes that do not decode.
 */
public final class GifDrawable extends Drawable {
    private final Movie movie;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Uptime of the first draw; 0 means not started, so the animation clock begins when the
     * drawable is first shown rather than at construction.
     */
    private long startTime;

    public GifDrawable(InputStream in) {
        movie = Movie.decodeStream(in);
        if (movie == null) {
            throw new IllegalArgumentException("undecodable GIF");
        }
    }

    @Override
    public void draw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        if (startTime == 0) {
            startTime = now;
        }
        int duration = movie.duration();
        // Position within one loop: e.g. duration 1000 and 2500 ms since the first draw gives time
        // 500. A zero duration holds the first frame.
        movie.setTime(duration > 0 ? (int) ((now - startTime) % duration) : 0);
        Rect bounds = getBounds();
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        if (movie.width() > 0 && movie.height() > 0) {
            // Each axis is scaled on its own, so the aspect ratio follows the bounds: e.g. a 100
            // by 50 GIF in 200 by 200 bounds is scaled 2 across and 4 down.
            canvas.scale(bounds.width() / (float) movie.width(), bounds.height() / (float) movie.height());
        }
        movie.draw(canvas, 0, 0, paint);
        canvas.restore();
        // next frame
        if (duration > 0) {
            // Only animated movies keep requesting frames; a still image is redrawn only when
            // something else invalidates it.
            invalidateSelf();
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return movie.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return movie.height();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as TRANSLUCENT whatever the frames contain, since alpha can be lowered through
        // setAlpha.
        return PixelFormat.TRANSLUCENT;
    }
}
