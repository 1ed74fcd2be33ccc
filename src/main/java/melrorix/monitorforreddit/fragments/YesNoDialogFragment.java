/*
 * Builds a Yes/No alert dialog whose message comes from the fragment arguments and sends the
 * chosen button to a DialogFragmentListener. newInstance stores the message, and the two-argument
 * form also sets the listener field. That field is checked on each click before falling back to
 * the hosting activity.
 */
package melrorix.monitorforreddit.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import melrorix.monitorforreddit.listeners.DialogFragmentListener;

/**
 * Asks a yes/no question. The answer goes to the listener given, or else to the hosting activity.
 */
public class YesNoDialogFragment extends DialogFragment {
    private static final String ARG_MESSAGE = "message";
    /**
     * Held only in a field and not in the arguments, so after the fragment is recreated it is null
     * and clicks go to the activity.
     */
    private DialogFragmentListener dialogFragmentListener;

    public static YesNoDialogFragment newInstance(String message) {
        YesNoDialogFragment yesNoDialogFragment = new YesNoDialogFragment();

        // Kept in the arguments so the message survives recreation.
        Bundle arguments = new Bundle();
        arguments.putString(ARG_MESSAGE, message);
        yesNoDialogFragment.setArguments(arguments);

        return yesNoDialogFragment;
    }

    public static YesNoDialogFragment newInstance(String message, DialogFragmentListener listener) {
        YesNoDialogFragment yesNoDialogFragment = newInstance(message);
        yesNoDialogFragment.setDialogFragmentListener(listener);
        return yesNoDialogFragment;
    }

    public void setDialogFragmentListener(DialogFragmentListener dialogFragmentListener) {
        this.dialogFragmentListener = dialogFragmentListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() is non-null only when the fragment was built through newInstance. The
        // message is read on each onCreateDialog, so a recreated dialog shows the same text.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getListener().onPositiveButtonClick(getDialog());
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getListener().onNegativeButtonClick(getDialog());
                    }
                })
                .create();
    }

    private DialogFragmentListener getListener() {
        // When no listener is set, the activity must implement DialogFragmentListener, or the cast
        // throws ClassCastException on the click.
        return dialogFragmentListener != null ? dialogFragmentListener : (DialogFragmentListener) getActivity();
    }
}
