/*
 * Reacts to font loads in two ways chosen by kind. For kind 0, target is a Chip whose text is set
 * again and which is laid out and redrawn once the font arrives. For any other kind, target is a
 * TextLayoutHelper: its dirty flag is set, and the ChipShapeDrawable reachable through its
 * delegate reference recomputes text bounds and redraws. When that reference yields null, only the
 * flag changes.
 */
package app.chip;

import app.text.TextDelegate;
import app.text.TextLayoutHelper;

import app.util.FontCallback;

import android.graphics.Typeface;

import com.google.android.material.chip.Chip;

public final class ChipCallback extends FontCallback {
    // 0: target is a Chip, otherwise a TextLayoutHelper
    public final int kind;
    public final Object target;

    public ChipCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    private final void noOp(int value) {
    }

    @Override 
    public final void onFontFailed(int reason) {
        // A failed load does nothing for a Chip target, but for a helper target it refreshes the
        // drawable just as an asynchronous load does.
        switch (this.kind) {
            case 0:
                return;
            default:
                TextLayoutHelper helper = (TextLayoutHelper) this.target;
                helper.dirty = true;
                TextDelegate delegate = (TextDelegate) helper.delegate.get();
                if (delegate != null) {
                    // This cast requires every delegate stored in a TextLayoutHelper used here to
                    // be a ChipShapeDrawable.
                    ChipShapeDrawable drawable = (ChipShapeDrawable) delegate;
                    drawable.updateTextBounds();
                    drawable.invalidateSelf();
                    return;
                }
                return;
        }
    }

    @Override 
    public final void onFontLoaded(Typeface typeface, boolean synchronous) {
        switch (this.kind) {
            case 0:
                Chip chip = (Chip) this.target;
                ChipShapeDrawable drawable = chip.k;
                // If the drawable draws the text, its chipText is put on the chip. Otherwise the
                // chip's current text is set again, and the layout request and invalidate then
                // apply the new typeface.
                chip.setText(drawable.drawsText ? drawable.chipText : chip.getText());
                chip.requestLayout();
                chip.invalidate();
                return;
            default:
                // For a helper target, a synchronous delivery changes nothing, and only an
                // asynchronous one marks the layout dirty and redraws.
                if (!synchronous) {
                    TextLayoutHelper helper = (TextLayoutHelper) this.target;
                    helper.dirty = true;
                    TextDelegate delegate = (TextDelegate) helper.delegate.get();
                    if (delegate != null) {
                        ChipShapeDrawable delegateDrawable = (ChipShapeDrawable) delegate;
                        delegateDrawable.updateTextBounds();
                        delegateDrawable.invalidateSelf();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
