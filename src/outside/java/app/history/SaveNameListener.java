/*
 * Stores a trimmed speaker name at its index in the activity's label map and redraws the result
 * view, ignoring blank input so that the existing label stays in place.
 */
package app.history;

import android.content.DialogInterface;
import android.widget.EditText;

import il.co.mimelor.smartglasses.CloudSpeechActivity;

import strings.StringUtils;

public final class SaveNameListener implements DialogInterface.OnClickListener {
    public final EditText editText;
    public final CloudSpeechActivity activity;
    public final int position;

    public SaveNameListener(EditText editText, CloudSpeechActivity activity, int position) {
        this.editText = editText;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String text = StringUtils.trim(editText.getText().toString()).toString();
        if (!StringUtils.isBlank(text)) {
            activity.speakerLabels.put(position, text);
            activity.updateResultView();
        }
    }
}
