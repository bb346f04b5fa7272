/*
 * Returns the Bundle extra stored under "al_applink_data" in the given Intent, or null when
 * absent.
 */
package bolts;

import android.content.Intent;
import android.os.Bundle;

public final class a_2 {
    public static Bundle a(Intent intent) {
        Intent intentToUse = intent;
        return intentToUse.getBundleExtra("al_applink_data");
    }
}
