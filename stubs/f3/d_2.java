// Stand-in for FirebaseApp (renamed f3.d_2): the initialized Firebase app of this process.
package f3;

public class d_2 {

    d_2() {
    }
}
