/*
 * A dialog that serves as the main menu. It inflates a layout with five clickable rows and sends
 * each click to an abstract hook that a subclass implements, then dismisses itself. The
 * constructor builds the view and wires the listeners, so the rows exist before any click or
 * canSwitchCamera call. The menu key or a touch outside also closes it.
 */
package com.calsavex.mystyle.popupwindow;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import com.fenteria.lyric.R;

public abstract class MainMenuPopupWindow extends Dialog implements View.OnClickListener {

    public MainMenuPopupWindow(Context context) {
        // The dialog style comes from one R class, while the layout and every row id come from the
        // ktvbox R class, so both must define these resources.
        super(context, R.style.transparent_dialog);
        View contentView = View.inflate(getContext(), com.calsavex.mystyle.ktvbox.R.layout.layout_main_menu,
                null);
        // setContentView must run before initView, because findViewById on a Dialog searches the
        // content view and would find nothing before it is set.
        setContentView(contentView);
        setCanceledOnTouchOutside(true);
        initView();
    }

    /**
     * Each of the five rows gets this dialog as its listener, so every click lands in onClick.
     */
    private void initView() {
        findViewById(com.calsavex.mystyle.ktvbox.R.id.rl_switch_camera).setOnClickListener(this);
        findViewById(com.calsavex.mystyle.ktvbox.R.id.rl_qr_code_display).setOnClickListener(this);
        findViewById(com.calsavex.mystyle.ktvbox.R.id.rl_reboot_app).setOnClickListener(this);
        findViewById(com.calsavex.mystyle.ktvbox.R.id.rl_box_reset).setOnClickListener(this);
        findViewById(com.calsavex.mystyle.ktvbox.R.id.rl_close_ek).setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Pressing the menu key while the menu is open closes it, and the key event is still
        // passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            this.dismiss();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Each row id maps to exactly one hook, and an unknown id goes to default, which only
        // leads to the dismiss below.
        switch (v.getId()) {
            case com.calsavex.mystyle.ktvbox.R.id.rl_switch_camera:
                onSwitchCamera(v);
                break;
            case com.calsavex.mystyle.ktvbox.R.id.rl_qr_code_display:
                onQRCodeDisplayClick(v);
                break;
            case com.calsavex.mystyle.ktvbox.R.id.rl_box_reset:
                onBoxResetClick(v);
                break;
            case com.calsavex.mystyle.ktvbox.R.id.rl_reboot_app:
                onRebootAppClick(v);
                break;
            case com.calsavex.mystyle.ktvbox.R.id.rl_close_ek:
                onCloseEkClick(v);
                break;
            default:
                break;
        }
        // Dismiss runs after the hook returns, so every hook executes while the dialog is still
        // showing.
        this.dismiss();
    }

    /**
     * 显示或隐藏切换摄像头的入口
     */
    public void canSwitchCamera(boolean b) {
        // GONE rather than INVISIBLE takes the row out of the layout, so the other rows close the
        // gap.
        findViewById(com.calsavex.mystyle.ktvbox.R.id.rl_switch_camera).setVisibility(b ? View.VISIBLE : View.GONE);
    }

    protected abstract void onSwitchCamera(View v);

    protected abstract void onQRCodeDisplayClick(View v);

    protected abstract void onBoxResetClick(View v);

    protected abstract void onRebootAppClick(View v);

    protected abstract void onCloseEkClick(View v);


}
