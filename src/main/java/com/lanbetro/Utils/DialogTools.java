/*
 * Builds and shows AlertDialogs bound to an AppCompatActivity: the three error variants share one
 * fixed title, and showMessage takes its own. Each variant creates the dialog, registers it with
 * the activity's lifecycle through setLifecycleObserver, and only then shows it. The show is
 * skipped while the activity is finishing.
 */
package com.lanbetro.Utils;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.GenericLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public class DialogTools {
    public static void showError(AppCompatActivity activity, String message, boolean isCancelable) {
        // The single button only dismisses. When isCancelable is false, back presses and outside
        // taps cannot close the dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity).setCancelable(isCancelable).setTitle("خطا").setMessage(message).setPositiveButton("بستن", (dialog1, which) -> dialog1.dismiss()).create();
        setLifecycleObserver(dialog, activity);
        if (!activity.isFinishing()) dialog.show();
    }

    public static void showError(AppCompatActivity activity, String message, String positiveButton, DialogInterface.OnClickListener onPositive, String negativeButton, DialogInterface.OnClickListener onNegative, boolean isCancelable) {
        // Callers choose labels and listeners for both buttons. After a listener runs, the dialog
        // closes, as AlertDialog buttons do by default.
        AlertDialog dialog = new AlertDialog.Builder(activity).setCancelable(isCancelable).setTitle("خطا").setMessage(message).setPositiveButton(positiveButton, onPositive).setNegativeButton(negativeButton, onNegative).create();
        setLifecycleObserver(dialog, activity);
        if (!activity.isFinishing()) dialog.show();
    }

    public static void showError(AppCompatActivity activity, String message, String positiveButton, DialogInterface.OnClickListener onPositive, boolean isCancelable) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setCancelable(isCancelable).setTitle("خطا").setMessage(message).setPositiveButton(positiveButton, onPositive).create();
        setLifecycleObserver(dialog, activity);
        if (!activity.isFinishing()) dialog.show();
    }

    public static void showMessage(AppCompatActivity activity, String message, String title, String positiveButton, DialogInterface.OnClickListener onPositive, boolean isCancelable) {
        AlertDialog dialog = new AlertDialog.Builder(activity).setCancelable(isCancelable).setTitle(title).setMessage(message).setPositiveButton(positiveButton, onPositive).create();
        setLifecycleObserver(dialog, activity);
        if (!activity.isFinishing()) dialog.show();
    }

    /**
     * The observer closes a still-open dialog when the owner is destroyed. The dismiss listener
     * then unregisters the observer, so once the dialog closes for any reason, the lifecycle no
     * longer refers to it.
     */
    private static void setLifecycleObserver(Dialog dialog, LifecycleOwner owner) {
        LifecycleObserver observer = (GenericLifecycleObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                if (dialog.isShowing()) dialog.dismiss();
            }
        };
        owner.getLifecycle().addObserver(observer);
        // Setting this replaces any dismiss listener already on the dialog.
        dialog.setOnDismissListener(dialog1 -> owner.getLifecycle().removeObserver(observer));
    }
}
