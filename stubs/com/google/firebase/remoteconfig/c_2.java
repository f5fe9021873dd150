// Stand-in for Firebase Remote Config's component (renamed c_2); used only as a type argument.
package com.google.firebase.remoteconfig;

public class c_2 {
}
