package app.core.util;

import app.norlanor.MainActivity;

public final class MainScreenAction implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainScreenAction(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity screen = activity;
        switch (action) {
            case 0:
                screen.showUpdateDialogIfNeeded();
                break;
            default:
                screen.toggleConnection();
                break;
        }
    }
}
