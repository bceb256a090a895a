/*
 * Records a value in a key-value store passed to i, keeping a last-value entry, a count and a set
 * under setKey. A repeat of the last value only touches storage when its stored key differs from
 * keyName. Any other value may first evict the smallest string from all set entries when the count
 * would reach 30. It then joins the set, raises the count by one and becomes the last value.
 * Changes to the sets happen while holding the lock on storage.
 */
package app.core;

import H1.u_2;

import j2.l_2;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class LruWriteAction implements l_2 {
    public final h_2 storage;
    public final String value;
    public final String keyName;
    public final T.d_2 setKey;

    public LruWriteAction(h_2 storage, String value, String keyName, T.d_2 setKey) {
        this.storage = storage;
        this.value = value;
        this.keyName = keyName;
        this.setKey = setKey;
    }

    @Override
    public final Object i(Object obj) {
        h_2 storage = this.storage;
        String value = this.value;
        String keyName = this.keyName;
        T.d_2 setKey = this.setKey;
        T.b_2 prefs = (T.b_2) obj;
        String lastValue = (String) u_2.q(prefs, h_2.d, "");
        if (lastValue.equals(value)) {
            T.d_2 storedKey = storage.b(prefs, value);
            // Same value with either no stored key or the same key name means there is nothing to
            // write.
            if (storedKey == null || storedKey.a.equals(keyName)) {
                return null;
            }
            synchronized (storage) {
                storage.c(prefs, value);
                HashSet updatedSet = new HashSet((Collection) u_2.q(prefs, setKey, new HashSet()));
                updatedSet.add(value);
                prefs.c(setKey, updatedSet);
            }
            return null;
        }
        T.d_2 countKey = h_2.c;
        long count = ((Long) u_2.q(prefs, countKey, 0L)).longValue();
        // Example: a stored count of 29 meets the limit, eviction lowers it to 28, and the write
        // below stores 29 again. A missing count reads as 0 and becomes 1.
        if (count + 1 == 30) {
            // At the limit: drop the smallest stored value before adding a new one.
            synchronized (storage) {
                // The count is read again under the lock, and the trimmed count is based on this
                // fresh value.
                long currentCount = ((Long) u_2.q(prefs, countKey, 0L)).longValue();
                String oldestKeyName = "";
                Set oldestSet = new HashSet();
                String oldest = null;
                for (Map.Entry entry : (Set<Map.Entry>) prefs.a().entrySet()) {
                    if (entry.getValue() instanceof Set) {
                        Set entryValues = (Set) entry.getValue();
                        for (String item : (Set<String>) entryValues) {
                            // Smallest means first under String.compareTo, so "apple" beats
                            // "banana". Every Set-valued entry is searched, not only the one under
                            // setKey.
                            if (oldest == null || oldest.compareTo(item) > 0) {
                                oldestKeyName = ((T.d_2) entry.getKey()).a;
                                oldest = item;
                                oldestSet = entryValues;
                            }
                        }
                    }
                }
                HashSet trimmedSet = new HashSet(oldestSet);
                trimmedSet.remove(oldest);
                prefs.c(s0.a_2.E(oldestKeyName), trimmedSet);
                T.d_2 trimmedCountKey = h_2.c;
                count = currentCount - 1;
                Long trimmedCount = Long.valueOf(count);
                k2.g.e(trimmedCountKey, "key");
                prefs.c(trimmedCountKey, trimmedCount);
            }
        }
        HashSet updatedSet = new HashSet((Collection) u_2.q(prefs, setKey, new HashSet()));
        updatedSet.add(value);
        prefs.c(setKey, updatedSet);
        T.d_2 newCountKey = h_2.c;
        Long newCount = Long.valueOf(count + 1);
        k2.g.e(newCountKey, "key");
        prefs.c(newCountKey, newCount);
        T.d_2 lastValueKey = h_2.d;
        k2.g.e(lastValueKey, "key");
        prefs.c(lastValueKey, value);
        return null;
    }
}
