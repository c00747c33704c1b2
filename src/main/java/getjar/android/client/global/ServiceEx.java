/*
 * Exposes Service start-mode constants as public static ints, and gives a Service subclass that
 * refuses binding. The static block first tries to read each constant from android.app.Service by
 * reflection, keeping a value only when the field is found. It then assigns 0, 1, 2 and 3 in
 * order, so those are the values every caller sees.
 */
package getjar.android.client.global;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Wrapper for android.app.Service.
 * See also android.app.Service.
 */
public class ServiceEx extends Service {
  // ----------------------------------------------------------------------------------------------
  // Public overridden public methods that have already been added to Android's interfaces
  // ----------------------------------------------------------------------------------------------
  @Override
  public IBinder onBind(Intent intent) {
    // Returning null tells Android that clients cannot bind, so this service can only be started.
    return null;
  }

  // ----------------------------------------------------------------------------------------------
  // Public static
  // ----------------------------------------------------------------------------------------------
  public static int START_STICKY_COMPATIBILITY;
  public static int START_STICKY;
  public static int START_NOT_STICKY;
  public static int START_REDELIVER_INTENT;

  // ----------------------------------------------------------------------------------------------
  // static initializers
  // ----------------------------------------------------------------------------------------------
  static {
    // Catching Throwable keeps a reflection failure from aborting class initialization of
    // ServiceEx.
    try {
      Integer curVal = Utility.getStaticIntegerField(Service.class, "START_STICKY_COMPATIBILITY");
      if (curVal != null) {
        START_STICKY_COMPATIBILITY = curVal;
      }
      curVal = Utility.getStaticIntegerField(Service.class, "START_STICKY");
      if (curVal != null) {
        START_STICKY = curVal;
      }
      curVal = Utility.getStaticIntegerField(Service.class, "START_NOT_STICKY");
      if (curVal != null) {
        START_NOT_STICKY = curVal;
      }
      curVal = Utility.getStaticIntegerField(Service.class, "START_REDELIVER_INTENT");
      if (curVal != null) {
        START_REDELIVER_INTENT = curVal;
      }
    } catch (Throwable t) {
      // Ignored
    }
    
    START_STICKY_COMPATIBILITY = 0;
    START_STICKY = 1;
    START_NOT_STICKY = 2;
    START_REDELIVER_INTENT = 3;
  }

}
