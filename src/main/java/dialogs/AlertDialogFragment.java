/*
 * Turns fields set on the fragment into a Material alert dialog when the framework calls
 * onCreateDialog. The dialog can hold a title, the base class's message, a custom view, item lists
 * and up to three buttons, and each is added only when its field is non-null. Clicks go to the
 * DialogListener inherited from BaseDialogFragment rather than being handled here. Setters
 * therefore take effect only if they are called before the dialog is created. With dismissOnClick
 * off, an on-show hook rebinds the buttons so that a tap reaches the listener but leaves the
 * dialog open.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.startup.MiscExtensionsKt;

import flipboard.service.FlipboardManager;

import res.Styles;

/**
 * A simple fragment alert dialog that can do single-choice radio buttons.
 */
public class AlertDialogFragment extends BaseDialogFragment {
    private String title;
    private String positiveText;
    private String negativeText;
    private String neutralText;
    private String[] items;
    /**
     * Passed with items to setSingleChoiceItems, where -1 selects no row.
     */
    private int checkedItem;
    /**
     * Despite the name, these go to builder.setItems, which shows a plain list without radio
     * buttons.
     */
    private CharSequence[] singleChoiceItems;
    private ListAdapter adapter;
    /**
     * Takes priority over customView in onCreateDialog whenever it is positive.
     */
    private int customViewId;
    /**
     * Cleared in onDestroyView because the retained fragment outlives the view hierarchy this view
     * came from.
     */
    private View customView;
    /**
     * True keeps the dialog's own button handling, which closes the dialog after any button tap.
     */
    private boolean dismissOnClick = true;

    /**
     * Replaces the click listener on each button whose label is set, which are the same buttons
     * onCreateDialog added. It runs from the show hook, once the dialog has created its buttons.
     * The replacement calls the listener directly, so the dialog no longer closes itself on a
     * button tap.
     */
    private void bindButtonListeners(AlertDialog dialog) {
        if (positiveText != null) {
            Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialogFragment.this.onPositiveClick(v);
                }
            });
        }

        if (negativeText != null) {
            Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialogFragment.this.onNegativeClick(v);
                }
            });
        }

        if (neutralText != null) {
            Button neutralButton = dialog.getButton(Dialog.BUTTON_NEUTRAL);
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialogFragment.this.onNeutralClick(v);
                }
            });
        }
    }

    /**
     * These three forward to the listener without closing the dialog, leaving the listener to
     * decide when to dismiss.
     */
    private void onPositiveClick(View view) {
        listener.onPositive(this);
    }

    private void onNegativeClick(View view) {
        listener.onNegative(this);
    }

    private void onNeutralClick(View view) {
        listener.onNeutral(this);
    }

    private void onShow(AlertDialog dialog, DialogInterface dialogInterface) {
        bindButtonListeners(dialog);
    }

    /**
     * Must be set before the dialog is created; false keeps the dialog open after button taps.
     */
    public void setDismissOnClick(boolean dismissOnClick) {
        this.dismissOnClick = dismissOnClick;
    }

    /**
     * View should already be inflated; any view removal from other containers
     * would need to have already taken place.
     */
    protected void setCustomView(View customView) {
        this.customView = customView;
    }

    public void setSingleChoiceItems(CharSequence[] singleChoiceItems) {
        this.singleChoiceItems = singleChoiceItems;
    }

    /**
     * Resource overloads resolve the string once, at call time, through the app context held by
     * FlipboardManager.
     */
    public void setNegativeText(int resId) {
        this.negativeText = FlipboardManager.getInstance().getAppContext().getString(resId);
    }

    public void setNegativeText(String text) {
        this.negativeText = text;
    }

    public void setNeutralText(int resId) {
        this.neutralText = FlipboardManager.getInstance().getAppContext().getString(resId);
    }

    public void setNeutralText(String text) {
        this.neutralText = text;
    }

    public void setPositiveText(int resId) {
        this.positiveText = FlipboardManager.getInstance().getAppContext().getString(resId);
    }

    public void setPositiveText(String text) {
        this.positiveText = text;
    }

    /**
     * The radio list appears only when items is non-null; a checkedItem of -1 leaves every row
     * unchecked.
     */
    public void setItems(String[] items, int checkedItem) {
        this.items = items;
        this.checkedItem = checkedItem;
    }

    public void setTitle(int resId) {
        this.title = FlipboardManager.getInstance().getAppContext().getString(resId);
    }

    public void setTitle(String text) {
        this.title = text;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(), Styles.ALERT_DIALOG);
        if (title != null) {
            MiscExtensionsKt.setUpperTitle(builder, title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        // A positive layout id wins, and the View field is used only when no id is set.
        if (customViewId > 0) {
            builder.setView(customViewId);
        } else if (customView != null) {
            builder.setView(customView);
        }
        if (items != null) {
            // A radio tap reports the row index to the listener and leaves the dialog open;
            // nothing is reported when no listener is set.
            builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onItemClick(AlertDialogFragment.this, which);
                    }
                }
            });
        }
        if (adapter != null) {
            builder.setAdapter(adapter, null);
        }
        if (singleChoiceItems != null) {
            // A plain-list tap reports the row index and, as the framework handles such lists,
            // also closes the dialog.
            builder.setItems(singleChoiceItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onItemClick(AlertDialogFragment.this, which);
                    }
                }
            });
        }
        // These handlers null-check the listener and are the ones in effect when dismissOnClick is
        // true; otherwise bindButtonListeners replaces them once the dialog is shown.
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onPositive(AlertDialogFragment.this);
                    }
                }
            });
        }
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNeutral(AlertDialogFragment.this);
                    }
                }
            });
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNegative(AlertDialogFragment.this);
                    }
                }
            });
        }

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(this.cancelableOnTouchOutside);
        // The show hook is installed only when button clicks must not close the dialog.
        if (!dismissOnClick) {
            dialog.setOnShowListener(di -> onShow(dialog, di));
        }
        // Create the AlertDialog object and return it
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Dropping the reference before the base teardown keeps the retained fragment from holding
        // a view of a destroyed activity.
        customView = null;
        super.onDestroyView();
    }
    public String getTitle() {
        return title;
    }
}
