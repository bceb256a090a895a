/*
 * Presents a chip to accessibility services as virtual views. Id 0 is always listed, and id 1 is
 * listed for the close icon only under the conditions checked in collectVirtualViews.
 * populateVirtualNode then fills the node for whichever id is asked for.
 */
package app.chip;

import app.access.TouchExploreHelper;

import app.node.NodeAction;
import app.node.NodeInfo;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.android.material.chip.Chip;

import il.co.mimelor.smartglasses.R;

import java.util.ArrayList;

public final class ChipAccessibilityHelper extends TouchExploreHelper {
    public final Chip chip;

    public ChipAccessibilityHelper(Chip chip, Chip host) {
        super(host);
        this.chip = chip;
    }

    @Override 
    public final void collectVirtualViews(ArrayList virtualViewIds) {
        virtualViewIds.add(0);
        Chip chip = this.chip;
        // Id 1 is added only when chip.c() is true, the drawable k exists and reports
        // closeIconVisible, and chip.n is non-null.
        if (chip.c()) {
            ChipShapeDrawable drawable = chip.k;
            // virtual view 1 is the close icon
            if (drawable != null && drawable.closeIconVisible && chip.n != null) {
                virtualViewIds.add(1);
            }
        }
    }

    @Override 
    public final void populateVirtualNode(int virtualViewId, NodeInfo node) {
        AccessibilityNodeInfo accessibilityNodeInfo = node.info;
        CharSequence chipText = "";
        // The close-icon node uses the chip's close-icon content description if set. Otherwise it
        // formats the library string with the chip text, or with "" when the text is empty, and
        // trims the result so no stray space remains.
        if (virtualViewId == 1) {
            Chip chip = this.chip;
            CharSequence closeIconContentDescription = chip.getCloseIconContentDescription();
            if (closeIconContentDescription != null) {
                accessibilityNodeInfo.setContentDescription(closeIconContentDescription);
            } else {
                if (!TextUtils.isEmpty(chip.getText())) {
                    chipText = chip.getText();
                }
                accessibilityNodeInfo.setContentDescription(chip.getContext().getString(R.string.mtrl_chip_close_icon_content_description, chipText).trim());
            }
            accessibilityNodeInfo.setBoundsInParent(Chip.a(chip));
            // The close-icon node advertises a click action and mirrors the chip's enabled state.
            node.addAction(NodeAction.CLICK);
            accessibilityNodeInfo.setEnabled(chip.isEnabled());
            return;
        }
        // Any id other than 1, including 0, gets an empty description and the bounds held in
        // Chip.C.
        accessibilityNodeInfo.setContentDescription("");
        accessibilityNodeInfo.setBoundsInParent(Chip.C);
    }
}
