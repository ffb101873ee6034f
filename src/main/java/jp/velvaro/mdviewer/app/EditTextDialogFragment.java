/*
 * Shows an OK/Cancel dialog with one EditText, titled and prefilled from the "title" and "text"
 * arguments, and reports the outcome as an activity result. On OK the typed text travels as the
 * action string of an Intent with RESULT_OK. On Cancel, RESULT_CANCELED goes out with no Intent.
 * If a target fragment is set, its onActivityResult is called directly with the target request
 * code. Otherwise an ActivityResultEvent is posted on AppBus.
 */
package jp.velvaro.mdviewer.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class EditTextDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before the dialog is shown; if getArguments() returns null, the
        // getString call throws.
        Bundle args = getArguments();
        String title = args.getString("title");
        String text = args.getString("text");
        final EditText editText = new EditText(getActivity());
        editText.setText(text);
        // Selecting all lets the user replace the prefilled text simply by typing.
        editText.selectAll();

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(title)
                .setView(editText)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deliverResult(editText.getText().toString());
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deliverCancel();
                            }
                        }
                )
                .create();

        // The soft keyboard is requested in onShow, once the dialog window and the EditText are on
        // screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
            }
        });

        return dialog;
    }

    private void deliverResult(String text) {
        // The text becomes the Intent's action, so a receiver reads it with getAction(); typing
        // "Notes" gives an Intent whose action is "Notes".
        android.content.Intent intent = new android.content.Intent(text);
        Fragment target = getTargetFragment();
        int requestCode = getTargetRequestCode();
        // Without a target fragment the result goes out over AppBus, so subscribers must match on
        // requestCode to know which dialog answered.
        if (target == null) {
            AppBus.post(new ActivityResultEvent(requestCode, Activity.RESULT_OK, intent));
        } else {
            target.onActivityResult(requestCode, Activity.RESULT_OK, intent);
        }
    }

    /**
     * Mirrors deliverResult, but with RESULT_CANCELED and no Intent.
     */
    private void deliverCancel() {
        Fragment target = getTargetFragment();
        int requestCode = getTargetRequestCode();
        if (target == null) {
            AppBus.post(new ActivityResultEvent(requestCode, Activity.RESULT_CANCELED));
        } else {
            target.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        }
    }
}
