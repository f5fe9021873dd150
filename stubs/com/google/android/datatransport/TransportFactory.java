// Stand-in for the data-transport TransportFactory (com.google.android.datatransport.TransportFactory);
// used only as a type argument.
package com.google.android.datatransport;

public interface TransportFactory {
}
