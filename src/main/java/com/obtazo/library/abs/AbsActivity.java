/*
 * Base activity that registers itself with AbsActivityManager on create and unregisters on
 * destroy. It can switch to full screen and passes every touch to a GestureDetector whose listener
 * is the activity itself. The gesture callbacks here do nothing, so subclasses override the ones
 * they need. showMenuDialog builds a ContextMenuDialog, lets onCreateMenuDialog fill it, and shows
 * it.
 */
package com.obtazo.library.abs;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.obtazo.library.dialog.ContextMenuDialog;
import com.obtazo.library.interfaces.ActivityInterface;
import com.obtazo.library.interfaces.ControllerInterface;

/**
 * Base activity: registers with the activity manager, feeds touches to a gesture detector whose
 * callbacks subclasses override, and opens the long-press menu dialog.
 */
public abstract class AbsActivity extends Activity implements ActivityInterface, ControllerInterface, GestureDetector.OnGestureListener {
    private boolean fullScreen;
    /** True: finish without an exit animation. */
    protected boolean hasFinishAnimation;
    protected boolean isStarting;
    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, which is why this comes
        // before super.onCreate.
        if (fullScreen) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        // The detector is created here, so until onCreate has run dispatchTouchEvent skips it.
        gestureDetector = new GestureDetector(this, this);
        // Registration replaces any earlier instance of the same activity class in the manager.
        AbsActivityManager.getInstance().onCreate(this);
    }

    @Override
    protected void onDestroy() {
        AbsActivityManager.getInstance().onDestroy(this);
        super.onDestroy();
    }

    /**
     * Call before super.onCreate().
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public ViewGroup getDecorView() {
        return (ViewGroup) getWindow().getDecorView();
    }

    public void setHasFinishAnimation(boolean hasFinishAnimation) {
        this.hasFinishAnimation = hasFinishAnimation;
    }

    public void setIsStarting(boolean isStarting) {
        this.isStarting = isStarting;
    }

    @Override
    public void finish() {
        super.finish();
        // Calling overridePendingTransition(0, 0) right after finish suppresses the exit
        // transition.
        if (hasFinishAnimation) {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            // The detector's result is ignored and the event always continues to normal dispatch,
            // so gestures never consume touches.
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The defaults are position -1 and cancelable true.
     */
    public void showMenuDialog(View emptyView) {
        showMenuDialog(emptyView, -1, true);
    }

    public void showMenuDialog(View emptyView, int position) {
        showMenuDialog(emptyView, position, true);
    }

    public void showMenuDialog(View emptyView, boolean cancelable) {
        showMenuDialog(emptyView, -1, cancelable);
    }

    public void showMenuDialog(View emptyView, int position, boolean cancelable) {
        ContextMenuDialog contextMenuDialog = new ContextMenuDialog(emptyView, cancelable, this);
        // The position is set before onCreateMenuDialog so the subclass can read it while adding
        // items.
        contextMenuDialog.position = position;
        onCreateMenuDialog(contextMenuDialog, emptyView);
        contextMenuDialog.show();
    }

    /**
     * Empty hook; override it to add items before the dialog is shown.
     */
    public void onCreateMenuDialog(ContextMenuDialog contextMenuDialog, View emptyView) {
    }

    public void onMemuDialogItemSelected(View emptyView, CharSequence itemTitle, int itemGroupId, int itemId, int position) {
    }

    public void onMemuDialogCancel(View emptyView) {
    }

    /**
     * No-op defaults for GestureDetector.OnGestureListener; override them to react to taps,
     * scrolls, flings or long presses.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
