// Stand-in for the data binding adapters library's TextViewBindingAdapter: sets a bound text.
package android.databinding.adapters;

import android.text.TextUtils;
import android.widget.TextView;

public class TextViewBindingAdapter {
    // Leaves an unchanged text alone, so the cursor and spans are kept.
    public static void setText(TextView view, CharSequence text) {
        if (!TextUtils.equals(view.getText(), text)) {
            view.setText(text);
        }
    }
}
