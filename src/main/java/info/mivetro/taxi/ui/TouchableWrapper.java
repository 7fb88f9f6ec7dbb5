package info.mivetro.taxi.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps a map view and tells the screen that holds it when the user has finished touching the map.
 */
public class TouchableWrapper extends FrameLayout {

    public interface UpdateMapAfterUserInterection {
        void onUpdateMapAfterUserInterection();
    }

    public TouchableWrapper(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getContext() instanceof UpdateMapAfterUserInterection) {
            ((UpdateMapAfterUserInterection) getContext()).onUpdateMapAfterUserInterection();
        }
        return super.dispatchTouchEvent(event);
    }
}
