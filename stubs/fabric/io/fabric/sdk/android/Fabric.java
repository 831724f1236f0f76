// Stand-in for Fabric, the crash and analytics service's SDK, which no registry here serves:
// it only writes the kits that it is given to the log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {

    public static void with(Context context, Object... kits) {
        Log.i("Fabric", "with " + Arrays.toString(kits));
    }
}
