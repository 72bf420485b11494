// Stand-in for the credentials library's hidden activity: reports a failed sign-in to its result receiver.
package androidx.credentials.playservices;

import android.os.Bundle;
import android.os.ResultReceiver;

public class HiddenActivity {
    public ResultReceiver a;

    public HiddenActivity(ResultReceiver receiver) { a = receiver; }

    public void a(ResultReceiver receiver, String errorType, String message) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("failure", true);
        bundle.putString("type", errorType);
        bundle.putString("message", message);
        receiver.send(Integer.MAX_VALUE, bundle);
    }
}
