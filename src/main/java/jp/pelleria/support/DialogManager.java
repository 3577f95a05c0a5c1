/*
 * Both entry points end in setDialogFragmentKeys. It looks up both texts, lets an optional setter
 * add to the bundle, then attaches the bundle and shows the dialog under the tag. The base variant
 * passes an empty title key.
 */
package jp.pelleria.support;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Shows a DialogFragment whose title and message are the texts MessageManager finds for the keys.
 */
public final class DialogManager {
    /**
     * Argument keys that OKDialogFragment reads the texts back from.
     */
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";

    private DialogManager() {}

    /**
     * Lets a caller add its own arguments, such as the button texts YesNoDialogFragment reads.
     */
    public interface ArgumentsSetter {
        void set(DialogFragment dialog, Bundle arguments);
    }

    public static void setDialogFragmentBase(Activity activity, DialogFragment dialog, String messageKey,
                                             String tag, ArgumentsSetter setter) {
        setDialogFragmentKeys(activity, dialog, "", messageKey, tag, setter);
    }

    public static void setDialogFragmentKeys(Activity activity, DialogFragment dialog, String titleKey,
                                             String messageKey, String tag, ArgumentsSetter setter) {
        MessageManager messageManager = new MessageManager(activity);
        Bundle arguments = new Bundle();
        arguments.putString(TITLE, messageManager.get(titleKey));
        arguments.putString(MESSAGE, messageManager.get(messageKey));
        // The setter runs after the title and message are in the bundle, so it can overwrite them.
        // It also runs before setArguments, so whatever it adds reaches the dialog.
        if (setter != null) {
            setter.set(dialog, arguments);
        }
        dialog.setArguments(arguments);
        dialog.show(activity.getFragmentManager(), tag);
    }
}
