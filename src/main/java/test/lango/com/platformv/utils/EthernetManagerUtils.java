/*
 * Fetches the "ethernet" system service and casts it to EthernetManager; a null result passes
 * through.
 */
package test.lango.com.platformv.utils;

import android.content.Context;
import android.net.EthernetManager;

/**
 * Gets the board firmware's ethernet manager.
 */
public class EthernetManagerUtils {

    public static EthernetManager getSystemService(Context context) {
        return (EthernetManager) context.getSystemService("ethernet");
    }
}
