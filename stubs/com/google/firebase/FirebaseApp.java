// Stand-in for Firebase's FirebaseApp: the Firebase SDK is not served here. It only hands out the
// default app object that startup asks for.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            // Unlike Firebase, never null: no default options are read from resources.
            defaultApp = new FirebaseApp();
        }
        return defaultApp;
    }
}
