// Stand-in for Firebase's inject Provider (com.google.firebase.inject.Provider): get() yields the
// provided value.
package com.google.firebase.inject;

public interface Provider<T> {
    T get();
}
