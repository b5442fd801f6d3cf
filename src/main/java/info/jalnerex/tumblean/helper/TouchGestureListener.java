/*
 * Maps gestures to overridable callbacks. The constructor builds a GestureDetector around the
 * inner listener, which calls the tap, long-press and swipe methods; each returns false unless a
 * subclass overrides it. onTouch is left to subclasses, and gestures are seen only when events
 * reach gestureDetector.onTouchEvent.
 */
package info.jalnerex.tumblean.helper;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Обработчик нажатий
 */
public abstract class TouchGestureListener implements View.OnTouchListener {
    /**
     * Детектор жестов
     */
    protected final GestureDetector gestureDetector;

    /**
     * Инициализация жестов
     * @param context - контекст приложения
     */
    public TouchGestureListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    /**
     * Обработчик одиночного нажатия
     */
    public boolean onSingleTapAction() {
        return false;
    }

    /**
     * Обработчик двойного нажатия
     */
    public boolean onDoubleTapAction() {
        return false;
    }

    /**
     * Обработчик долгого нажатия
     */
    public boolean onLongPressAction() {
        return false;
    }

    /**
     * Обработчик движения измизу вверх
     */
    public boolean onSwipeUp() {
        return false;
    }

    /**
     * Обработчик движения слева направо
     */
    public boolean onSwipeRight() {
        return false;
    }

    /**
     * Обработчик движения справа налево
     */
    public boolean onSwipeLeft() {
        return false;
    }

    /**
     * Обработчик движения сверзу вниз
     */
    public boolean onSwipeDown() {
        return false;
    }

    /**
     * Класс определения всевозможных действий
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // GestureDetector returns this value from onTouchEvent for the down event. A touch
            // listener that returns it keeps receiving the rest of the gesture, which taps and
            // flings need.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Called only after the detector has ruled out a double tap.
            return onSingleTapAction();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return onDoubleTapAction();
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // onLongPress is void, so the value returned by onLongPressAction is dropped.
            onLongPressAction();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            // Any exception, such as one from a null start event, is printed, and the fling then
            // reports false.
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();

                // The larger axis decides the direction, and ties go vertical. The distance must
                // exceed 100 pixels and the speed 100 per second on that axis. Example: dx 150, dy
                // 40, vx 300 calls onSwipeRight, while dx 80 calls nothing and returns false.
                if(Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        result = diffX > 0 ? onSwipeRight() : onSwipeLeft();
                    }
                } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    result = diffY > 0 ? onSwipeDown() : onSwipeUp();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            return result;
        }
    }
}
