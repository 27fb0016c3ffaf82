package listeners;

import android.app.Activity;
import android.view.View;

/**
 * Click listener chosen by kind: 4 closes the reward screen (DemoAdActivity "Закрыть"); 5 (FlowActivity
 * menu rows) and 6 (PulseButtonView) run the target Runnable, with no busy guard.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ActionClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        if (kind == 4) {
            ((Activity) target).finish();
        } else {
            ((Runnable) target).run();
        }
    }
}
