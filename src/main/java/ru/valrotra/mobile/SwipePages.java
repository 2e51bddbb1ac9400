/*
 * Serves as the root FrameLayout of a screen and sees every touch twice over, in
 * onInterceptTouchEvent and onTouchEvent, both through follow. Children such as a ScrollView
 * therefore keep vertical drags. Once a gesture is judged a sideways swipe, intercept returns true
 * and the children lose the rest of it; on lift the turn callback gets +1 or -1. While active is
 * false nothing is tracked or claimed.
 */
package ru.valrotra.mobile;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.function.IntConsumer;

/** Корень экрана: горизонтальный свайп листает страницы, вертикальная прокрутка остаётся у ScrollView. */
final class SwipePages extends FrameLayout {
    /** Swipes turn pages only while active. */
    boolean active;
    private final IntConsumer turn;
    private final int slop;
    private float downX, downY;
    private boolean swiping;

    SwipePages(Context context, IntConsumer turn) {
        super(context);
        this.turn = turn;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        return follow(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        follow(event);
        // Claims the touch stream while active, so later MOVE and UP events keep arriving here
        // when no child took the DOWN.
        return active;
    }

    /**
     * True once the gesture moves mostly sideways past the touch slop; its end calls back +1 for a
     * finger moving left and -1 for one moving right.
     */
    private boolean follow(MotionEvent event) {
        if (!active) return false;
        // Computed before the switch, so on ACTION_DOWN these are measured against the previous
        // gesture's start and go unused.
        float dx = event.getX() - downX, dy = event.getY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Latches until UP or CANCEL. With slop 8, dx 30 and dy 10 pass (30 > 8 and 30 >
                // 20). With dx 30 and dy 20 the test fails, and a later move can still pass it.
                if (!swiping) swiping = Math.abs(dx) > slop && Math.abs(dx) > 2 * Math.abs(dy);
                break;
            case MotionEvent.ACTION_UP:
                // dx is taken at the lift point: a finger going from x 250 to 50 gives dx -200 and
                // a turn of +1.
                if (swiping) turn.accept(dx < 0 ? 1 : -1);
                swiping = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                break;
        }
        return swiping;
    }
}
