/*
 * Stand-in for the platform's credential key store, which SDK 35 no longer has: it keeps the
 * names of the entries a run or a test puts in it.
 */
package android.security;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class KeyStore {

    private static final KeyStore INSTANCE = new KeyStore();

    private final TreeSet<String> mEntries = new TreeSet<String>();

    public static KeyStore getInstance() {
        return INSTANCE;
    }

    /** Adds an entry by its full name, such as "CACERT_myca". */
    public synchronized void put(String name) {
        mEntries.add(name);
    }

    /** The names of the entries starting with the prefix, the prefix taken off. */
    public synchronized String[] saw(String prefix) {
        List<String> names = new ArrayList<String>();
        for (String entry : mEntries) {
            if (entry.startsWith(prefix)) {
                names.add(entry.substring(prefix.length()));
            }
        }
        return names.toArray(new String[names.size()]);
    }
}
