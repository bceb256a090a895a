package app.history;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.order.OrderedItem;

import app.recycler.PrefetchTask;

import app.view.ViewDepth;
import app.view.ViewSupport;

import java.io.File;
import java.util.Comparator;
import java.util.WeakHashMap;

public final class HistorySortComparator implements Comparator {
    // 0: files newest first, 1: views by top, 2: prefetch tasks, 3: ordered items, other: views by depth
    public final int order;

    public HistorySortComparator(int order) {
        this.order = order;
    }

    @Override
    public final int compare(Object first, Object second) {
        int order = this.order;
        int result = 1;
        int top;
        int otherTop;
        switch (order) {
            case 0: {
                Long secondModified = ((File) second).lastModified();
                Long firstModified = ((File) first).lastModified();
                return secondModified.compareTo(firstModified);
            }
            case 1: {
                View view = (View) first;
                View otherView = (View) second;
                top = view.getTop();
                otherTop = otherView.getTop();
                break;
            }
            case 2: {
                PrefetchTask task = (PrefetchTask) first;
                PrefetchTask otherTask = (PrefetchTask) second;
                RecyclerView recyclerView = task.recyclerView;
                if ((recyclerView == null) != (otherTask.recyclerView == null)) {
                    if (recyclerView == null) {
                        return result;
                    }
                } else {
                    boolean urgent = task.urgent;
                    if (urgent == otherTask.urgent) {
                        result = otherTask.priority - task.priority;
                        if (result != 0) {
                            return result;
                        }
                        result = task.distance - otherTask.distance;
                        if (result != 0) {
                            return result;
                        }
                        return 0;
                    }
                    if (!urgent) {
                        return result;
                    }
                }
                return -1;
            }
            case 3: {
                OrderedItem item = (OrderedItem) first;
                OrderedItem otherItem = (OrderedItem) second;
                top = item.order;
                otherTop = otherItem.order;
                break;
            }
            default: {
                View view = (View) first;
                View otherView = (View) second;
                WeakHashMap viewCache = ViewSupport.viewCache;
                float depth = ViewDepth.getZ(view);
                float otherDepth = ViewDepth.getZ(otherView);
                if (depth > otherDepth) {
                    return -1;
                }
                if (depth < otherDepth) return 1;
                return 0;
            }
        }
        return top - otherTop;
    }
}
