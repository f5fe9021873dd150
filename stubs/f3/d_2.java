// Stand-in for FirebaseApp (renamed f3.d_2): the initialized Firebase app of this process.
package f3;

import android.content.Context;

public class d_2 {

    private final Context context;

    d_2(Context context) {
        this.context = context;
    }
}
