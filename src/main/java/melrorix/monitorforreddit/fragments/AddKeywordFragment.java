/*
 * Builds an OK/Cancel alert dialog around the add-keyword layout and forwards each button to the
 * target fragment. It passes along the dialog so the receiver can find its views. The caller must
 * set a target fragment that implements DialogFragmentListener before showing the dialog.
 */
package melrorix.monitorforreddit.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import melrorix.monitorforreddit.R;
import melrorix.monitorforreddit.listeners.DialogFragmentListener;

/**
 * Asks for a new keyword in R.id.edit_keyword. OK and Cancel go to the target fragment, which must
 * be a DialogFragmentListener.
 */
public class AddKeywordFragment extends DialogFragment {

    public static AddKeywordFragment newInstance() {
        return new AddKeywordFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setView takes a layout id, so the dialog inflates the view itself and the fragment keeps
        // no reference to the edit field.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.add_keyword)
                .setView(R.layout.dialog_add_keyword)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // getDialog() is passed rather than the click's own dialog argument. A target
                    // fragment that is not a DialogFragmentListener makes the cast throw
                    // ClassCastException here.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((DialogFragmentListener) getTargetFragment()).onPositiveButtonClick(getDialog());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((DialogFragmentListener) getTargetFragment()).onNegativeButtonClick(getDialog());
                    }
                })
                .create();
    }
}
