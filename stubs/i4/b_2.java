// Stand-in for Firebase's inject Provider (renamed i4.b_2): get() yields the provided value.
package i4;

public interface b_2<T> {
    T get();
}
