/*
 * onCreateDialog reads the listeners once, so setOnClickListeners must be called before the dialog
 * is shown. When the arguments lack a button text, the platform's yes or no string is used.
 */
package jp.pelleria.support;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The OK dialog with Yes and No buttons, their texts from the arguments "YesText" and "NoText".
 */
public class YesNoDialogFragment extends OKDialogFragment {
    /**
     * A null listener leaves its button only closing the dialog.
     */
    private DialogInterface.OnClickListener yesListener;
    private DialogInterface.OnClickListener noListener;

    public void setOnClickListeners(DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
        yesListener = yes;
        noListener = no;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        return createBuilder()
                .setPositiveButton(arguments.getString("YesText", getString(android.R.string.yes)), yesListener)
                .setNegativeButton(arguments.getString("NoText", getString(android.R.string.no)), noListener)
                .create();
    }
}
