// Stand-in for Play services' internal helpers: a failed Status as its API exception, a link as the data sent to Dart.
package com.google.android.gms.common.internal;

import com.google.android.gms.common.api.Status;
import dynamiclinks.PendingLink;
import java.util.HashMap;
import java.util.Map;

public final class b_2 {
    public static Exception k(Status status) { return new com.google.android.gms.common.api.ApiException(status); }

    public static Map<String, Object> n(PendingLink link) {
        if (link == null || link.link == null) return null;
        Map<String, Object> data = new HashMap<>();
        data.put("link", link.link);
        data.put("minimumVersion", link.minimumAppVersion);
        data.put("clickTimestamp", link.clickTimestamp);
        return data;
    }
}
