/*
 * Draws a fox animation clipped to a circle, optionally inside a progress ring with a glowing head
 * and sparks. The constructor decodes the raw animated resource once and also loads a bitmap,
 * which is drawn whenever the animation decoded empty or null. progress() stores a fraction and
 * redraws: a negative value, the initial one, spins a fixed arc, while 0 to 1 fills the ring
 * clockwise from the top. All motion is timed from construction, and onDraw reschedules itself
 * while animators are enabled.
 */
package ru.valrotra.mobile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

final class FoxView extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final boolean ring;
  private final Movie animation;
  private final Bitmap fallback;
  private final long start = SystemClock.uptimeMillis();
  private float fraction = -1f;

  FoxView(Context context, boolean ring) {
    super(context);
    this.ring = ring;
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    try (InputStream input = getResources().openRawResource(R.raw.setup_fox)) {
      animation = Movie.decodeStream(input);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    fallback = BitmapFactory.decodeResource(getResources(), R.drawable.iris_icon);
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  void progress(float value) {
    fraction = value;
    invalidate();
  }

  @Override protected void onDraw(Canvas canvas) {
    float side = Math.min(getWidth(), getHeight());
    float cx = getWidth() * .5f;
    float cy = getHeight() * .5f;
    boolean animating = ValueAnimator.areAnimatorsEnabled();
    // With system animations off, time stays at zero, so every frame freezes at its start and the
    // redraw loop ends.
    long now = animating ? SystemClock.uptimeMillis() - start : 0L;
    float orbit = side * 0.416f;
    float foxSize = side * (ring ? 0.65f : 0.96f);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xFF211A30);
    if (ring) canvas.drawCircle(cx, cy, orbit, paint);
    canvas.save();
    Path clip = new Path();
    clip.addCircle(cx, cy, foxSize / 2f, Path.Direction.CW);
    canvas.clipPath(clip);
    if (animation != null && animation.width() > 0) {
      // A floor of 100 ms keeps the modulo below from dividing by zero on a still image.
      int duration = Math.max(100, animation.duration());
      animation.setTime((int) (now % duration));
      // The animation is scaled so 140 of its units span foxSize, and point (82, 155) lands on the
      // view centre.
      float scale = foxSize / 140f;
      canvas.translate(cx - 82f * scale, cy - 155f * scale);
      canvas.scale(scale, scale);
      animation.draw(canvas, 0f, 0f);
    } else {
      paint.setColor(Color.WHITE);
      canvas.drawBitmap(fallback, null,
          new RectF(cx - foxSize / 2f, cy - foxSize / 2f, cx + foxSize / 2f, cy + foxSize / 2f), paint);
    }
    canvas.restore();
    if (ring) {
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(side * 0.025f);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setColor(0xFF534561);
      RectF track = new RectF(cx - orbit, cy - orbit, cx + orbit, cy + orbit);
      canvas.drawArc(track, 0f, 360f, false, paint);

      // The spinner turns 0.2 degrees per millisecond, one full turn per 1800 ms, starting from
      // the top at -90 degrees.
      float arcStart = fraction < 0f ? ((now % 1800L) * 0.2f - 90f) : -90f;
      // For example, fraction 0.25 sweeps 90 degrees, and values above 1 clamp to a full circle.
      float sweep = fraction < 0f ? 82f : (360f * Math.max(0f, Math.min(1f, fraction)));
      paint.setColor(0xFFC9AEFF);
      canvas.drawArc(track, arcStart, sweep, false, paint);

      double end = Math.toRadians(arcStart + sweep);
      float px = cx + (float) Math.cos(end) * orbit;
      float py = cy + (float) Math.sin(end) * orbit;
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(0xFFF0DDFF);
      canvas.drawCircle(px, py, side * 0.023f, paint);

      for (int i = 0; i < 6; i++) {
        // Each of the six sparks runs a 480 ms cycle offset by 79 ms; as age goes from 0 to 1 it
        // drifts outward, shrinks and fades from alpha 205 to 0.
        float age = ((now + i * 79L) % 480L) / 480f;
        double trail = end + 1.6 + i * 0.53;
        float sx = px + (float) Math.cos(trail) * side * 0.095f * age;
        float sy = py + (float) Math.sin(trail) * side * 0.095f * age;
        paint.setColor(Color.argb((int) (205 * (1f - age)), 192, 128, 255));
        canvas.drawCircle(sx, sy, 0.4f + side * 0.009f * (1f - age), paint);
      }
    }

    // Redrawing every 66 ms gives roughly 15 frames per second.
    if (animating && isShown()) postInvalidateDelayed(66L);
  }
}
