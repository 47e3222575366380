// Stand-in for Firebase Installations under the name the code calls: f.k() gives the instance, c() deletes its (here absent) data.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;

public class f {
    private static final f sInstance = new f();

    public static f k() {
        return sInstance;
    }

    // Nothing is stored, so the deletion succeeds at once.
    public Task<Void> c() {
        return new Task<Void>(true);
    }
}
