/*
 * Builds the dialog when the fragment is shown; subclasses reuse createBuilder for the title and
 * message and add their own buttons.
 */
package jp.pelleria.support;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * An AlertDialog with the title and message from the arguments and one OK button.
 */
public class OKDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener, so tapping it only closes the dialog.
        return createBuilder()
                .setPositiveButton(new MessageManager(getActivity()).get("dialog.select.ok"), null)
                .create();
    }

    protected AlertDialog.Builder createBuilder() {
        Bundle arguments = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(arguments.getString(DialogManager.TITLE))
                .setMessage(arguments.getString(DialogManager.MESSAGE));
    }
}
