/*
 * Shows a modal alert with a title, a message and one to three buttons, plus a helper for a long
 * toast. showDialog sets the listener, message and labels on a new fragment before showing it.
 * onCreateDialog later builds the AlertDialog from those fields, and each button reports its index
 * through notifyResult and then cancels the dialog.
 */
package com.ixvebex.vokTrainer.Views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

/**
 * An alert dialog with one to three buttons. It reports the pressed button's index to the
 * ResultListener as putValue(index, null) and keeps that index in result.
 */
public class MessageDialogFragment extends DialogFragment
{
    /**
     * The message is replaced by setMessage; no shown setter changes the title.
     */
    private String message = "no message";
    private String title = "Mathe Trainer";
    private String buttonLabels[] = new String[]{"Ok"};
    /**
     * Stays 0 until a button is pressed.
     */
    public long result = 0;

    private com.ixvebex.vokTrainer.download.ResultListener listener;

    /**
     * Stores the index before the listener runs, so result already holds the new index when the
     * listener reads it.
     */
    private void notifyResult(long value)
    {
        result = value;
        if (listener!=null) listener.putValue(value,null);

    }
    private void configureButtons(AlertDialog.Builder builder)
    {
        // The number of labels picks the layout: label 0 goes on the positive button (index 0),
        // label 1 on the negative (index 1) and label 2 on the neutral (index 2). With zero
        // labels, or more than three, no branch runs and the builder gets no title, message or
        // buttons.
        if (buttonLabels.length==1)
        {
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(buttonLabels[0],
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    notifyResult(0);
                                    // The listener hears the index before the dialog is cancelled.
                                    dialog.cancel();
                                }
                            });
        }
        else if (buttonLabels.length==2)
        {
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(buttonLabels[0],
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    notifyResult(0);
                                    dialog.cancel();
                                }
                            })
                    .setNegativeButton(buttonLabels[1],
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    notifyResult(1);
                                    dialog.cancel();
                                }
                            });
        }

        else if (buttonLabels.length==3)
        {
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(buttonLabels[0],
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    notifyResult(0);
                                    dialog.cancel();
                                }
                            })
                    .setNegativeButton(buttonLabels[1],
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    notifyResult(1);
                                    dialog.cancel();
                                }
                            })
                    .setNeutralButton(buttonLabels[2], new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            notifyResult(2);
                            dialog.cancel();
                        }
                    });
        }


    }

    /**
     * The fields are set before show because onCreateDialog runs later and reads them. Null labels
     * give a single "Ok" button. The fragment is added under the tag "APP_DIALOG".
     */
    public static void showDialog(FragmentManager fragmentManager, String message,String buttonLabels[],com.ixvebex.vokTrainer.download.ResultListener caller)
    {
        MessageDialogFragment dialog=new MessageDialogFragment();
        dialog.listener=caller;
        dialog.setMessage(message);
        dialog.setButtonLabels(buttonLabels);
        // The Back key and outside touches do not close the dialog, so it closes only through one
        // of its buttons.
        dialog.setCancelable(false);
        // Kept across a configuration change, so the message, buttons and caller stay.
        dialog.setRetainInstance(true);
        dialog.show(fragmentManager,"APP_DIALOG");

    }

    /**
     * Shows the message for the long toast duration.
     */
    public static void showToast(Context c, CharSequence message)
    {
        Toast.makeText(c, message, Toast.LENGTH_LONG).show();
    }


    public void setMessage(String message)
    {
        this.message = message;
    }
    /**
     * Keeps the caller's array itself rather than a copy, so later changes to that array show up
     * the next time onCreateDialog runs.
     */
    public void setButtonLabels(String labels[])
    {
        if (labels==null)
        {
            buttonLabels = new String[1];
            buttonLabels[0] = "Ok";

        }
        else {
            buttonLabels = labels;
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Built fresh from the fields on each creation, including after a configuration change,
        // when the kept fragment's fields are reused.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        configureButtons(builder);
        return builder.create();
    }

    @Override
    public void onDestroyView()
    {
        // On a configuration change the kept dialog is only hidden; its dismissal must not remove
        // the fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
