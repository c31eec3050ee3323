/*
 * Provides a dialog whose builder stores texts, views and listeners, and whose create() inflates
 * one fixed layout and fills it from them. The title and content areas each show a custom view if
 * one was given, otherwise the given text, and are hidden when neither is set. Each button appears
 * only when its text is non-empty, and a click runs its listener and then dismisses the dialog.
 * The dialog passes key presses to an optional OnKeyBackListener instead of the default handling.
 */
package cn.selrilor.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.applib.utils.RP;

/**
 * Adds one thing to Dialog: key presses can go to a replaceable listener instead of the default
 * handling.
 */
public class HucnDialog extends Dialog {

    public interface OnKeyBackListener {
        public boolean back();
    }

    /**
     * Public and read at each key press, so it can be replaced or cleared while the dialog is
     * showing.
     */
    public OnKeyBackListener listener;

    public void setOnKeyBackListener(OnKeyBackListener listener) {
        this.listener = listener;
    }

    public HucnDialog(Context context) {
        super(context);
    }

    public HucnDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * While a listener is set, every key code goes to back(), not only the back key, and its
     * result is returned as is. super is then skipped, so the default back-key cancel does not
     * happen unless the listener does it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (listener != null) {
            return listener.back();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A builder can call create() several times, and each dialog it returns keeps reading the
     * click listener fields of this same builder.
     */
    public static class Builder {
        private Context context;
        private String message;
        private String title;
        private String positiveButtonText;
        private String negativeButtonText;
        /**
         * Package-visible and read by the button handlers at click time, not copied at create(),
         * so setting a new listener after create() changes what an existing dialog calls.
         */
        DialogInterface.OnClickListener positiveButtonClickListener;
        DialogInterface.OnClickListener negativeButtonClickListener;
        private boolean cancelable = true;
        private View titleView;
        private View contentView;
        private DialogInterface.OnCancelListener cancelListener;
        /**
         * Zero, the default, leaves the title text view with the gravity set in the layout,
         * because create() applies only positive values.
         */
        private int gravity;
        /**
         * Applied by create() only when positive, and only as the left and right margins of the
         * cancel button.
         */
        private int btnMargin;
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * The gravity only takes effect when it is positive and no title view is set.
         */
        public Builder setTitle(String title, int gravity) {
            this.title = title;
            this.gravity = gravity;
            return this;
        }

        /**
         * A title view wins over any title text: create() hides the built-in title text view and
         * appends this view.
         */
        public Builder setTitleView(View view) {
            titleView = view;
            return this;
        }

        /**
         * Takes priority over setMessage in create(); the view is appended to the message area of
         * the layout.
         */
        public Builder setContentView(View view) {
            contentView = view;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(int positiveButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.positiveButtonText = (String) context
                    .getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText,
                                         DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /**
         * Returns the stored value instead of the builder, so it ends a call chain. It only
         * affects dialogs created after the call.
         */
        public boolean setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this.cancelable;
        }

        public Builder setNegativeButton(
                String buttonText,
                DialogInterface.OnClickListener listener) {
            this.negativeButtonText = buttonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setButtonMargin(int margin) {
            this.btnMargin = margin;
            return this;
        }

        /**
         * Each call inflates a new layout and builds a new dialog. Touching outside never closes
         * it; back cancels it unless setCancelable(false) was called.
         */
        public HucnDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final HucnDialog dialog = new HucnDialog(context, RP.style(context,
                    "HucnDialog"));
            // With true, the back key cancels the dialog, unless an OnKeyBackListener is set on it
            // later.
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(false);
            View layout = inflater.inflate(RP.layout(context,
                    "hucn_dialog_layout"), null);
            // The layout is inflated without a parent, and every later findViewById call searches
            // this tree.
            dialog.setContentView(layout);

            // The OK button appears only for non-empty text. A click runs the listener, if any, and
            // then dismisses the dialog.
            if (!TextUtils.isEmpty(positiveButtonText)) {
                ((Button) layout.findViewById(RP.id(context,
                        "hucn_dialog_button_ok"))).setVisibility(View.VISIBLE);
                ((Button) layout.findViewById(RP.id(context,
                        "hucn_dialog_button_ok"))).setText(positiveButtonText);
                ((Button) layout.findViewById(RP.id(context,
                        "hucn_dialog_button_ok")))
                        .setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (positiveButtonClickListener != null) {
                                    positiveButtonClickListener.onClick(dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                }
                                dialog.dismiss();
                            }
                        });
            }
            LinearLayout titleLayout = (LinearLayout) layout.findViewById(RP
                    .id(context, "hucn_dialog_title_layout"));
            LinearLayout contentLayout = (LinearLayout) layout.findViewById(RP
                    .id(context, "hucn_dialog_msg_layout"));
            // The title area picks the first that is set: custom view, then text. With neither,
            // the area and the split line are hidden.
            if (titleView != null) {
                titleLayout.findViewById(RP.id(context, "hucn_dialog_title_tv")).setVisibility(View.GONE);
                titleLayout.addView(titleView);
            } else if (title != null) {
                TextView tv = (TextView) titleLayout.findViewById(RP
                        .id(context, "hucn_dialog_title_tv"));
                tv.setText(title);
                // Gravity constants are positive, so zero, the field's default, means "keep the
                // layout's gravity".
                if (gravity > 0) {
                    tv.setGravity(gravity);
                }
                tv.setVisibility(View.VISIBLE);
            } else {
                titleLayout.setVisibility(View.GONE);
                layout.findViewById(RP.id(context,
                        "hucn_dialog_split_line")).setVisibility(View.GONE);
            }
            // A custom content view is appended next to the built-in message text view, which is
            // left as the layout defines it.
            if (contentView != null) {
                contentLayout.addView(contentView);
            } else if (message != null) {
                TextView content = (TextView) contentLayout.findViewById(RP
                        .id(context, "hucn_dialog_msg_tv"));
                content.setText(message);
                content.setVisibility(View.VISIBLE);
            } else {
                contentLayout.setVisibility(View.GONE);
            }

            // The cancel button follows the same rule as OK: shown only for non-empty text, and
            // the listener, if any, runs before the dismiss.
            if (!TextUtils.isEmpty(negativeButtonText)) {
                Button cancelBtn = (Button) layout.findViewById(RP.id(context,
                        "hucn_dialog_button_cancel"));
                cancelBtn.setVisibility(View.VISIBLE);
                cancelBtn.setText(negativeButtonText);
                if (btnMargin > 0) {
                    // The cast needs the cancel button's parent in the layout to be a
                    // LinearLayout.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cancelBtn.getLayoutParams();
                    params.leftMargin = btnMargin;
                    params.rightMargin = btnMargin;
                    cancelBtn.setLayoutParams(params);
                }

                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (negativeButtonClickListener != null) {
                            negativeButtonClickListener.onClick(dialog,
                                    DialogInterface.BUTTON_NEGATIVE);
                        }
                        dialog.dismiss();
                    }
                });
            }
            // Cancel events come from the back key when cancelable; the button handlers call
            // dismiss(), so they do not fire this listener.
            if (cancelListener != null) {
                dialog.setOnCancelListener(cancelListener);
            }
            return dialog;
        }
    }
}
