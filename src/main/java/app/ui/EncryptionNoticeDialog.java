/*
 * Builds a yes/no dialog about encryption and maps the user's choice onto the listener. OK calls
 * onAccept, while "not now" and cancel both call onDecline. The caller is given the dialog to
 * show.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.pocketrx.family_drug20160922095111.R;

public class EncryptionNoticeDialog {

    public static AlertDialog createEncryptionNoticeDialog(Activity activity,
            final EncryptionNoticeListener listener) {
        // Returns null under the legacy build flag as well as for bad input, so callers must
        // handle a null dialog.
        if (BuildUtils.isLegacyFlag()) {
            return null;
        }

        // A finishing activity cannot show a dialog, and without a listener there is nowhere to
        // report the choice.
        if (activity == null || activity.isFinishing() || listener == null) {
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog);
        builder.setTitle(R.string.encryption_notice_dialog_title)
                .setMessage(R.string.encryption_notice_dialog_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                listener.onAccept();
            }
        });
        builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                listener.onDecline();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Treats back-press or an outside tap as a decline, so the listener always hears a choice.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onDecline();
            }
        });

        return dialog;
    }

    public interface EncryptionNoticeListener {

        void onAccept();

        void onDecline();
    }
}
