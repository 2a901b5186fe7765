/*
 * Wraps an Android Dialog that shows caller-supplied views inside a fixed layout frame and reports
 * a user cancel through a callback. Constructing it builds and configures the dialog, and show and
 * dismiss then control it.
 */
package com.obtaren.connect;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import vpn.DrawableIds;
import vpn.LayoutIds;

public class DialogHelper
{
    private final CancelCallback listener;
    AppCompatActivity activity;
    Dialog   dialog;
    FrameLayout contentFrame;
    private final int flags;
    public DialogHelper(AppCompatActivity activity, String title, int flags, CancelCallback listener)
    {
        this.listener = listener;
        this.activity = activity;
        this.flags = flags;
        // A null title selects the theme without an action bar.
        int style = (title != null) ?
                android.R.style.Theme_DeviceDefault_Dialog : android.R.style.Theme_DeviceDefault_Dialog_NoActionBar;
        dialog = new Dialog(this.activity, style);
        // Bit 0 of flags lets a touch outside the dialog cancel it.
        dialog.setCanceledOnTouchOutside((flags & 1) != 0);
        dialog.setContentView(LayoutIds.dialogLayout);
        contentFrame = dialog.findViewById(DrawableIds.dialogContent);
        dialog.setTitle(title);
        // Only a cancel, from back or an outside touch, reaches the callback; dismiss() does not.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                DialogHelper.this.listener.onCancelled();
            }
        });
    }
    public void setContent(ViewGroup content)
    {
        // Views are added, not replaced, so calling this twice shows both.
        contentFrame.addView(content);
    }
    public void dismiss()
    {
        dialog.dismiss();
    }
    public void show()
    {
        dialog.show();
    }
    public interface CancelCallback
    {
        void onCancelled();
    }
}
