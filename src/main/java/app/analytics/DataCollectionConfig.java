/*
 * Works out once, at construction, whether data collection is on by default. A value stored in
 * device-protected shared preferences under the given name takes priority. Failing that, the same
 * key in the app's manifest application metadata is used, and otherwise the value stays true. The
 * result is kept in a final field, so an existing instance never sees later preference changes.
 */
package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;

import androidx.core.content.ContextCompat;

public final class DataCollectionConfig {
    public final boolean dataCollectionEnabled;

    public DataCollectionConfig(Context context, String name) {
        boolean enabled;
        // Device-protected storage can be read before the user unlocks the device, so this lookup
        // also works during direct boot.
        Context storageContext = ContextCompat.createDeviceProtectedStorageContext(context);
        SharedPreferences sharedPreferences = storageContext.getSharedPreferences("com.google.firebase.common.prefs:" + name, Context.MODE_PRIVATE);
        String prefKey = "firebase_data_collection_default_enabled";
        if (sharedPreferences.contains(prefKey)) {
            enabled = sharedPreferences.getBoolean(prefKey, true);
        } else {
            enabled = true;
            try {
                PackageManager packageManager = storageContext.getPackageManager();
                if (packageManager != null) {
                    // Without GET_META_DATA, metaData is null.
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(storageContext.getPackageName(), PackageManager.GET_META_DATA);
                    if (applicationInfo != null) {
                        BaseBundle bundle = applicationInfo.metaData;
                        if (bundle != null && bundle.containsKey(prefKey)) {
                            enabled = applicationInfo.metaData.getBoolean(prefKey);
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        this.dataCollectionEnabled = enabled;
    }
}
