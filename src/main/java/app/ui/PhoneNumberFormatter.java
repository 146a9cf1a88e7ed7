/*
 * TextWatcher that rewrites an EditText's content as a formatted US number and puts the cursor at
 * the end. It acts only when an insertion leaves at least ten characters, of which at least ten
 * are digits after normalization.
 */
package app.ui;

import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Locale;

public class PhoneNumberFormatter implements TextWatcher {

    private EditText editText;

    public PhoneNumberFormatter(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (editText == null) {
            return;
        }
        String newValue = s.toString();
        int textLength = newValue.length();
        // Acting only on pure insertions (before == 0) leaves deletions alone. It also stops
        // recursion: setText fires this callback again with before equal to the old length, which
        // is at least 10.
        if (before != 0 || textLength < 10) {
            return;
        }
        String normalized = AppUtils.normalizePhone(newValue);
        if (normalized == null || normalized.length() < 10) {
            return;
        }
        String formattedValue = PhoneNumberUtils.formatNumber(newValue, Locale.US.getCountry());
        if (TextUtils.isEmpty(formattedValue)) {
            return;
        }
        editText.setText(formattedValue);
        // If the EditText ends up holding fewer characters than formattedValue, setSelection at
        // that index would be out of range, so the cursor is left where it is.
        if (formattedValue.length() > editText.getText().length()) {
            return;
        }
        editText.setSelection(formattedValue.length());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
