// Stand-in for the Firebase Installations API (renamed j4.d_2); used only as a type.
package j4;

public interface d_2 {
}
