/*
 * Callback interface with one method per dialog button, each given the Dialog involved.
 */
package melrorix.monitorforreddit.listeners;

import android.app.Dialog;

public interface DialogFragmentListener {
    void onPositiveButtonClick(Dialog dialog);
    void onNegativeButtonClick(Dialog dialog);
}
