/*
 * Robolectric tests of helper classes the app does not call itself: how DataCollectionConfig
 * chooses its flag, how ParcelWriter lays out and finds fields in a Parcel, how RequestBackoff
 * delays after failed answers, and what WindowHelper sets on text and window parameters.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Parcel;
import android.text.PrecomputedText;
import android.text.TextPaint;
import android.view.WindowManager;

import app.analytics.DataCollectionConfig;
import app.parcel.ParcelWriter;
import app.retry.RequestBackoff;
import app.webview.WindowHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library parts that the app itself does not call.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    /**
     * The same key is read from the manifest metadata and from the stored preferences.
     */
    private static final String KEY = "firebase_data_collection_default_enabled";

    @Test
    public void dataCollectionFlagTakesStoredPreferenceThenManifestThenTrue() {
        Application context = RuntimeEnvironment.getApplication();
        // With neither metadata nor a stored value, the flag defaults to true.
        assertTrue(new DataCollectionConfig(context, "app").dataCollectionEnabled);

        Bundle metaData = new Bundle();
        metaData.putBoolean(KEY, false);
        // Robolectric's package manager shadow lets the test give the application metadata that
        // turns the flag off.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        assertFalse(new DataCollectionConfig(context, "app").dataCollectionEnabled);

        // A stored value in the device-protected preferences for the name "app" overrides the
        // manifest; the name "other" has no stored value and falls back to the manifest's false.
        context.createDeviceProtectedStorageContext().getSharedPreferences("com.google.firebase.common.prefs:app", 0)
                .edit().putBoolean(KEY, true).commit();
        assertTrue(new DataCollectionConfig(context, "app").dataCollectionEnabled);
        assertFalse(new DataCollectionConfig(context, "other").dataCollectionEnabled);
    }

    @Test
    public void parcelFieldsAreBackPatchedAndFoundByIdComparedAsString() {
        Parcel parcel = Parcel.obtain();
        ParcelWriter writer = new ParcelWriter(parcel);
        // Each field is written as a size int, the id, then the data, so field 2 with one int
        // spans 12 bytes; the asserts read size 12 at offsets 0 and 12.
        writer.setOutputField(2);
        parcel.writeInt(20);
        writer.setOutputField(9);
        parcel.writeInt(90);
        writer.setOutputField(12);
        // The sub-parcel writes into the same Parcel, so its field 1 starts at 32: field 12 begins
        // at 24 and its size and id take 8 bytes.
        ParcelWriter sub = writer.createSubParcel();
        sub.setOutputField(1);
        parcel.writeInt(10);

        parcel.setDataPosition(0);
        assertEquals(12, parcel.readInt());
        parcel.setDataPosition(12);
        assertEquals(12, parcel.readInt());
        parcel.setDataPosition(32);
        // The sub-parcel's last field never has another field start after it, so its size stays 0.
        assertEquals(0, parcel.readInt());
        assertEquals(1, parcel.readInt());
        assertEquals(10, parcel.readInt());

        parcel.setDataPosition(0);
        ParcelWriter reader = new ParcelWriter(parcel);
        assertTrue(reader.readField(9));
        // Finding field 9 leaves the parcel at its data, and the sub-parcel's end is that field's
        // end, 12 + 12 = 24.
        assertEquals(24, reader.createSubParcel().endPosition);
        assertEquals(90, parcel.readInt());
        assertFalse(reader.readField(10));
        // A missing id returns false and leaves the position at the end of the last field read.
        assertEquals(24, parcel.dataPosition());
        parcel.recycle();
    }

    @Test
    public void backoffBlocksAfterFailuresAndClearsOnFinalAnswers() {
        RequestBackoff backoff = new RequestBackoff();
        assertTrue(backoff.canRequest());
        for (int code : new int[]{200, 401, 404}) {
            // A 400 blocks requests for about LONG_BACKOFF_MS; each of 200, 401 and 404 then
            // clears the block.
            backoff.onResponseCode(400);
            assertFalse(backoff.canRequest());
            assertTrue(backoff.nextAllowedTime - System.currentTimeMillis() > RequestBackoff.LONG_BACKOFF_MS - 60_000);
            backoff.onResponseCode(code);
            assertTrue(backoff.canRequest());
        }

        backoff.onResponseCode(503);
        assertFalse(backoff.canRequest());
        // A 503 after a cleared state waits about one second.
        assertTrue(backoff.nextAllowedTime - System.currentTimeMillis() <= 2 + 1000);
        // With a large failure count the growing wait is capped at MAX_BACKOFF_MS.
        backoff.failureCount = 40;
        backoff.onResponseCode(429);
        long wait = backoff.nextAllowedTime - System.currentTimeMillis();
        assertTrue(wait <= RequestBackoff.MAX_BACKOFF_MS && wait > RequestBackoff.MAX_BACKOFF_MS - 60_000);
    }

    @Test
    public void textParamsAndCutoutMode() {
        TextPaint paint = new TextPaint();
        PrecomputedText.Params.Builder builder = WindowHelper.createParamsBuilder(paint);
        WindowHelper.buildParams(builder);
        // The built parameters keep the very paint the builder was created with.
        assertSame(paint, builder.build().getTextPaint());

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        WindowHelper.enableCutoutMode(params);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode);
    }
}
