// Stand-in for Firebase Remote Config's component (com.google.firebase.remoteconfig.RemoteConfigComponent);
// used only as a type argument.
package com.google.firebase.remoteconfig;

public class RemoteConfigComponent {
}
