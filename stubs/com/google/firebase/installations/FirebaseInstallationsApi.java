// Stand-in for the Firebase Installations API (com.google.firebase.installations.FirebaseInstallationsApi);
// used only as a type.
package com.google.firebase.installations;

public interface FirebaseInstallationsApi {
}
