// Stand-in for the AIDE IDE's debug runtime (adrt), which is not served: the IDE is a host program, so the hook does nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {

    /** The IDE's log reader hook; with no IDE attached there is nothing to connect to. */
    public static void onContext(Context context, String ideSource) {
    }
}
