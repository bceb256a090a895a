/*
 * Handles a tap on one of three support contact options picked by kind: kind 0 sends a canned
 * message through the activity, kind 1 opens the phone dialer with a preset number, and any other
 * kind opens an email composer with a preset address and subject.
 */
package app.history;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import il.co.mimelor.smartglasses.SupportActivity;

public final class ContactClickListener implements View.OnClickListener {
    public final int kind;
    public final SupportActivity activity;

    public ContactClickListener(SupportActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        final SupportActivity supportActivity = this.activity;
        switch (this.kind) {
            case 0: {
                supportActivity.sendSupportMessage("\u05e9\u05dc\u05d5\u05dd, \u05d0\u05e0\u05d9 \u05e6\u05e8\u05d9\u05da \u05e2\u05d6\u05e8\u05d4 \u05d1\u05d0\u05e4\u05dc\u05d9\u05e7\u05e6\u05d9\u05d9\u05ea SmartGlasses");
                return;
            }
            case 1: {
                Uri uri = Uri.parse("tel:+15555550100");
                // ACTION_DIAL only opens the dialer with the number filled in; it does not place
                // the call, so no call permission is needed.
                Intent intent = new Intent("android.intent.action.DIAL", uri);
                supportActivity.startActivity(intent);
                return;
            }
            default: {
                Uri uri = Uri.parse("mailto:support@mail.example");
                // SENDTO with a mailto data URI limits matching apps to email handlers;
                // startActivity throws ActivityNotFoundException if none is installed.
                Intent intent = new Intent("android.intent.action.SENDTO");
                intent.setData(uri);
                intent.putExtra("android.intent.extra.SUBJECT", "SmartGlasses - \u05d1\u05e7\u05e9\u05ea \u05ea\u05de\u05d9\u05db\u05d4");
                supportActivity.startActivity(intent);
                return;
            }
        }
    }
}
