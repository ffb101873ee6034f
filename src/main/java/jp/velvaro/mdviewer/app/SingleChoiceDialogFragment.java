/*
 * Shows a single-choice list dialog built from the "title", "items" and "checked" arguments and
 * reports the index the user settled on. The index is not wrapped in an Intent; it is sent as the
 * result code itself. It goes to the target fragment's onActivityResult when one is set, or in an
 * ActivityResultEvent posted on AppBus otherwise. Cancel sends -1.
 */
package jp.velvaro.mdviewer.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

public class SingleChoiceDialogFragment extends DialogFragment {
    /**
     * Index reported when the dialog closes. onCreateDialog sets it from "checked", each tap
     * updates it, and Cancel resets it to -1.
     */
    private int selectedIndex = -1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString("title");
        String[] items = args.getStringArray("items");
        int checkeditem = args.getInt("checked");
        // With items A, B, C and checked 0, tapping C sets 2 and OK sends result code 2. With
        // checked -1 and no tap, OK also reports -1.
        selectedIndex = checkeditem;

        return new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(title)
                .setSingleChoiceItems(items, checkeditem,
                        new DialogInterface.OnClickListener() {
                            // A tap only records the index; nothing is delivered until a button is
                            // pressed.
                            public void onClick(DialogInterface dialog, int which) {
                                selectedIndex = which;
                            }
                        }
                )
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deliverResult();
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                selectedIndex = -1;
                                deliverResult();
                            }
                        }
                )
                .create();
    }

    private void deliverResult() {
        Fragment target = getTargetFragment();
        int requestCode = getTargetRequestCode();
        if (target == null) {
            // The two-argument event leaves data null, so the index is the whole result.
            AppBus.post(new ActivityResultEvent(requestCode, selectedIndex));
        } else {
            target.onActivityResult(requestCode, selectedIndex, null);
        }
    }
}
