/*
 * Draws a looping animated image decoded once from a raw resource into a static Movie shared by
 * every instance. Each onDraw scales the frame for the elapsed time, draws it centred horizontally
 * and schedules the next redraw 48 ms later.
 */
package ru.valrotra.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

final class LoginArt extends View {
    private static Movie shared;
    private final long started = SystemClock.uptimeMillis();

    LoginArt(Context context) {
        super(context);
        // If decoding fails, shared stays null and the next instance tries again.
        if (shared == null) {
            try (InputStream stream = getResources().openRawResource(R.raw.login_art)) {
                shared = Movie.decodeStream(stream);
            } catch (IOException ignored) {
                // Без анимации экран просто ничего не рисует.
            }
        }
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setContentDescription("Портрет Арии");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Movie movie = shared;
        if (movie == null || getHeight() == 0) {
            return;
        }
        // Takes the smaller of two scales: width fit, or 1.6 times the view height. For example, a
        // 500×1000 view and a 400×800 image give min(2, 1.25) = 1.25, so the image is 1000 tall
        // and fits exactly.
        float scale = Math.min(
            getHeight() * 1.6f / movie.height(),
            (float) getWidth() / movie.width()
        );
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2f, 0);
        canvas.scale(scale, scale);
        // Elapsed time modulo the duration loops the animation, and Math.max avoids a modulo by
        // zero when the duration is 0.
        movie.setTime((int) ((SystemClock.uptimeMillis() - started) % Math.max(1, movie.duration())));
        movie.draw(canvas, 0, 0);
        canvas.restore();
        postInvalidateDelayed(48);
    }
}
