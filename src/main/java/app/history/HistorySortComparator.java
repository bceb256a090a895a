/*
 * Orders File objects by last-modified time, newest first, and every value of order takes the same
 * branch.
 */
package app.history;

import java.io.File;
import java.util.Comparator;

public final class HistorySortComparator implements Comparator {
    // 0: files newest first
    public final int order;

    public HistorySortComparator(int order) {
        this.order = order;
    }

    @Override
    public final int compare(Object first, Object second) {
        int order = this.order;
        switch (order) {
            default: {
                Long secondModified = ((File) second).lastModified();
                Long firstModified = ((File) first).lastModified();
                // Comparing second against first reverses the order. For example, if first was
                // modified at 100 and second at 200, the result is positive and second sorts
                // ahead.
                return secondModified.compareTo(firstModified);
            }
        }
    }
}
