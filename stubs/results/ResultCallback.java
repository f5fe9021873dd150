// Stand-in for Play services' ResultCallback (renamed package results).
package results;

public interface ResultCallback<R> {
    void onResult(R result);
}
