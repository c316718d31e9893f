package com.obtazo.library.interfaces;

import android.view.View;

import com.obtazo.library.dialog.ContextMenuDialog;

/**
 * A screen part that can open the long-press menu dialog and receives its result.
 */
public interface ControllerInterface extends ContextMenuDialog.OnMemuItemSelectedListener {

	void showMenuDialog(View emptyView);

	void showMenuDialog(View emptyView, int position);

	void showMenuDialog(View emptyView, boolean cancelable);

	void showMenuDialog(View emptyView, int position, boolean cancelable);

	void onCreateMenuDialog(ContextMenuDialog contextMenuDialog, View emptyView);
}
