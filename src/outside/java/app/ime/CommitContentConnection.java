/*
 * Wraps an InputConnection so that content a keyboard commits is delivered to the ReceiverView
 * held in callback.target through ViewSupport.receiveContent. The committed InputContentInfo is
 * wrapped, read-permission is requested when flag 1 is set, and its description and URI become a
 * ClipData. Link URI and extras are then added through a builder chosen by API level. The wrapped
 * connection's commitContent runs when permission fails or when the view hands content back.
 */
package app.ime;

import app.callback.ActionCallback;

import app.compat.CompatHolder;

import app.view.BasicContentBuilder;
import app.view.ContentBuilder;
import app.view.ViewSupport;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import app.widget.ReceiverView;

public final class CommitContentConnection extends InputConnectionWrapper {
    public final ActionCallback callback;

    public CommitContentConnection(InputConnection inputConnection, ActionCallback callback) {
        // Passing false makes the wrapped target fixed for the wrapper's lifetime.
        super(inputConnection, false);
        this.callback = callback;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle bundle) {
        CompatHolder wrapper;
        int sdkInt = Build.VERSION.SDK_INT;
        ReceiverView view = (ReceiverView) this.callback.target;
        if (inputContentInfo == null) {
            wrapper = null;
        } else {
            // The InputContentInfo sits two levels deep and is read back as wrapper.value.value.
            wrapper = new CompatHolder(12, new CompatHolder(11, inputContentInfo));
        }
        Bundle extras = bundle;
        // flag 1: the IME asks for read permission on the content URI
        if ((flags & 1) != 0) {
            try {
                ((InputContentInfo) ((CompatHolder) wrapper.value).value).requestPermission();
            } catch (Exception e) {
                // When permission cannot be obtained, the content is not sent to the view, and the
                // original arguments go to the wrapped connection instead.
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return super.commitContent(inputContentInfo, flags, bundle);
            }
        }
        InputContentInfo contentInfo = (InputContentInfo) ((CompatHolder) wrapper.value).value;
        if ((flags & 1) != 0) {
            // A new Bundle is used, copying the caller's if there is one, so the keyboard's bundle
            // is not changed. The content info is attached only when permission was requested.
            if (extras == null) {
                extras = new Bundle();
            } else {
                extras = new Bundle(bundle);
            }
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", contentInfo);
        }
        ClipData clipData = new ClipData(contentInfo.getDescription(), new ClipData.Item(contentInfo.getContentUri()));
        ContentBuilder builder;
        // From API 31, a CompatHolder builds the payload, and earlier versions fill a
        // BasicContentBuilder directly. Both are given the same clip and source value 2.
        if (sdkInt >= 31) {
            builder = new CompatHolder(clipData, 2);
        } else {
            BasicContentBuilder basicBuilder = new BasicContentBuilder();
            builder = basicBuilder;
            basicBuilder.clip = clipData;
            basicBuilder.source = 2;
        }
        builder.setLinkUri(contentInfo.getLinkUri());
        builder.setExtras(extras);
        // a null result means the view consumed the content
        return ViewSupport.receiveContent(view, builder.build()) == null || super.commitContent(inputContentInfo, flags, bundle);
    }
}
