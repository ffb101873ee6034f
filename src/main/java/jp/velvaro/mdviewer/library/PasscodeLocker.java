/*
 * A dialog for a four-digit passcode with three modes: set a new code, confirm it, or unlock with
 * the stored one. The constructor reads the stored code from AppProfile under "PasscodeKey" and
 * starts in New when none can be read, Unlock otherwise. Digit and backspace buttons edit the
 * input buffer, and each edit runs the completion check. At four digits, New opens a second locker
 * in Confirm mode carrying the typed code; that locker saves the code and passes success back.
 * show() must run before any input, because the input and alert views are looked up in the dialog
 * it creates.
 */
package jp.velvaro.mdviewer.library;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.base.Objects;

import java.io.UnsupportedEncodingException;

import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.main.AppProfile;

public class PasscodeLocker {

    public enum Mode {
        New,
        Confirm,
        Unlock
    }

    public interface OnUnlockHandler {
        void handle();
    }

    public interface OnFailHandler {
        void handle();
    }

    public interface OnDismissHandler {
        void handle();
    }

    private Mode mode;
    private Context context;
    private StringBuilder input;
    private MaterialDialog dialog;

    private AppProfile profile;
    private String passcode;
    /**
     * Counts wrong Unlock entries; it resets only when a new locker is built.
     */
    private int failCount;

    private OnUnlockHandler unlockHandler = new OnUnlockHandler() {
        @Override
        public void handle() {
            // NOP
        }
    };

    private OnFailHandler failHandler = new OnFailHandler() {
        @Override
        public void handle() {
            // NOP
        }
    };

    private OnDismissHandler dismissHandler = new OnDismissHandler() {
        @Override
        public void handle() {
            // NOP
        }
    };

    private View.OnClickListener digitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Digits beyond the fourth are ignored.
            if (input.length() >= 4) return;

            Button button = (Button) view;
            // The digit appended is the button's own label text.
            CharSequence number = button.getText();
            input.append(number);

            updateInputView();
            onInputComplete();
        }
    };

    private View.OnClickListener backspaceListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (input.length() == 0) return;

            input.deleteCharAt(input.length() - 1);

            updateInputView();
            // After a delete the length is below four, so the completion check returns at once.
            onInputComplete();
        }
    };

    public PasscodeLocker(Context context) {
        this.context = context;

        input = new StringBuilder();

        profile = new AppProfile(context);
        try {
            // Any exception while reading or decoding ends here with passcode null, which selects
            // New mode below.
            passcode = new String(profile.read("PasscodeKey"), "UTF-8");
        } catch (Exception e) {
            passcode = null;
        }

        mode = passcode == null ? Mode.New : Mode.Unlock;
        failCount = 0;
    }

    public PasscodeLocker setOnUnlockHandler(OnUnlockHandler unlockHandler) {
        this.unlockHandler = unlockHandler;
        return this;
    }

    public PasscodeLocker setOnDismissHandler(OnDismissHandler dismissHandler) {
        this.dismissHandler = dismissHandler;
        return this;
    }

    private PasscodeLocker setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    private PasscodeLocker setPasscode(String passcode) {
        this.passcode = passcode;
        return this;
    }

    public void show() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.passcode, null);

        view.findViewById(R.id.button_one).setOnClickListener(digitListener);
        view.findViewById(R.id.button_two).setOnClickListener(digitListener);
        view.findViewById(R.id.button_three).setOnClickListener(digitListener);
        view.findViewById(R.id.button_four).setOnClickListener(digitListener);
        view.findViewById(R.id.button_five).setOnClickListener(digitListener);
        view.findViewById(R.id.button_six).setOnClickListener(digitListener);
        view.findViewById(R.id.button_seven).setOnClickListener(digitListener);
        view.findViewById(R.id.button_eight).setOnClickListener(digitListener);
        view.findViewById(R.id.button_nine).setOnClickListener(digitListener);
        view.findViewById(R.id.button_zero).setOnClickListener(digitListener);

        view.findViewById(R.id.button_bs).setOnClickListener(backspaceListener);

        TextView titleView = (TextView) view.findViewById(R.id.passcode_title);
        titleView.setText(getTitleText());

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        // Runs however the dialog closes, including the dismiss that follows a successful unlock
        // or confirm.
        builder.dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissHandler.handle();
            }
        });
        dialog = builder.customView(view, true).show();
    }

    /**
     * A new builder both clears the digits and refreshes the shown text.
     */
    private PasscodeLocker resetInput() {
        input = new StringBuilder();
        return updateInputView();
    }

    private PasscodeLocker updateInputView() {
        ((EditText) dialog.findViewById(R.id.passcode_input)).setText(input);
        return this;
    }

    private PasscodeLocker showAlert(String str) {
        ((TextView) dialog.findViewById(R.id.passcode_alert)).setText(str);
        return this;
    }

    /**
     * With the stored code "1234", a wrong entry such as "1235" raises failCount to 1, shows the
     * alert and clears the input. A second wrong entry raises it to 2, and a third calls the fail
     * handler and closes the dialog.
     */
    private void onInputComplete() {
        if (input.length() < 4) return;

        switch (mode) {
            case New:
                // The confirm locker's success runs this locker's unlock handler and closes this
                // dialog. Whenever the confirm dialog closes, this locker's input is cleared so a
                // new code can be typed.
                new PasscodeLocker(context)
                        .setPasscode(input.toString())
                        .setOnUnlockHandler(new OnUnlockHandler() {
                            @Override
                            public void handle() {
                                unlockHandler.handle();
                                dialog.dismiss();
                            }
                        })
                        .setOnDismissHandler(new OnDismissHandler() {
                            @Override
                            public void handle() {
                                resetInput();
                            }
                        })
                        .setMode(Mode.Confirm)
                        .show();
                break;
            case Confirm:
                // Objects.equal also covers a null passcode without throwing.
                if (Objects.equal(input.toString(), passcode)) {
                    try {
                        // The code is stored only when the confirmation matches.
                        profile.write("PasscodeKey", passcode.getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException ignored) {}
                    unlockHandler.handle();
                } else {
                    failHandler.handle();
                }
                // Closes on match and on mismatch; the parent's dismiss handler then clears its
                // input.
                dialog.dismiss();
                break;
            case Unlock:
                if (Objects.equal(input.toString(), passcode)) {
                    unlockHandler.handle();
                    dialog.dismiss();
                } else if (failCount >= 2) {
                    failHandler.handle();
                    dialog.dismiss();
                } else {
                    failCount++;
                    showAlert(context.getString(R.string.passcode_fail, failCount));
                    resetInput();
                }
                break;
        }

    }

    private String getTitleText() {
        switch (mode) {
            case New: return context.getString(R.string.passcode_new);
            case Confirm: return context.getString(R.string.passcode_confirm);
            case Unlock: return context.getString(R.string.passcode_unlock);
        }

        // Reached only if mode is null, since each of the three modes returns above.
        return null;
    }
}
