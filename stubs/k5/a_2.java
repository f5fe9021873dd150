// Stand-in for the dependency-injection provider interface (renamed k5.a_2) that the perf/di
// factories implement: get() yields the provided value.
package k5;

public interface a_2<T> {
    T get();
}
