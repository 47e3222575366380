// Stand-in for Firebase Installations: getInstance() gives the instance, delete() deletes its (here absent) data.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;

public class FirebaseInstallations {
    private static final FirebaseInstallations sInstance = new FirebaseInstallations();

    public static FirebaseInstallations getInstance() {
        return sInstance;
    }

    // Nothing is stored, so the deletion succeeds at once.
    public Task<Void> delete() {
        return new Task<Void>(true);
    }
}
