// Stand-in for the data-transport TransportFactory (renamed r0.f_2); used only as a type argument.
package r0;

public interface f_2 {
}
