/*
 * Process-wide registry of the alert dialogs on screen, so that all of them can be closed at once.
 * show attaches listeners that add the dialog to the list when it appears and remove it when it is
 * dismissed, replacing any such listeners set earlier.
 */
package com.zalsara.MultiPresenter.Common;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

public class DialogTracker {
    private static DialogTracker instance = new DialogTracker();

    private List<AlertDialog> dialogs = new ArrayList<>();

    private DialogTracker() {
    }

    public static DialogTracker getInstance() {
        return instance;
    }

    public void dismissAll() {
        // Walks from the end so that indexes stay valid if a cancel removes its dialog from the
        // list.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            dialogs.get(i).cancel();
        }
    }

    public void show(final AlertDialog dialog) {
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialogs.add(dialog);
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogs.remove(dialog);
            }
        });

        dialog.show();
    }

}
