/*
 * Checks PickSelector's steps in order against a Robolectric activity. pickImage raises a storage
 * permission request, the permission result opens a pick intent for a result, and the activity
 * result carrying a bitmap reaches the listener as a file. Each step is answered with the request
 * code read from the activity's shadow at the step before: the permission request's code goes to
 * onRequestPermissionsResult, and the started intent's code goes to onActivityResult.
 */
package com.britedex.widget.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.appcompat.app.AppCompatActivity;

import com.britedex.widget.image.PickSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Job: picking an image asks for storage permission first, opens the gallery, and hands the
 * picked image back as a file.
 */
@RunWith(RobolectricTestRunner.class)
public class PickSelectorTest {

    @Test
    public void asksPermissionOpensGalleryAndReturnsTheImage() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The listener stores the file it receives here; error is left empty, so a failure shows
        // up only as a null file below.
        AtomicReference<File> picked = new AtomicReference<>();
        PickSelector selector = new PickSelector();
        PickSelector.IPickListener listener = new PickSelector.IPickListener() {
            @Override
            public void change(File image) {
                picked.set(image);
            }

            @Override
            public void error(String msg, Exception ex) {
            }
        };

        selector.pickImage(listener);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Only the first requested permission is checked.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The permission is granted in the shadow application before the result is passed, so the
        // selector finds it held and goes on to the gallery.
        selector.onRequestPermissionsResult(asked.requestCode);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());

        // A 4x4 bitmap in the "data" extra plays the part of the picked image.
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GREEN);
        assertTrue(selector.onActivityResult(gallery.requestCode, new Intent().putExtra("data", image)));
        assertNotNull(picked.get());
        // Decoding the saved file gives width 4, so the bitmap was written out as a readable image
        // file, not just passed along as a path.
        assertEquals(4, BitmapFactory.decodeFile(picked.get().getPath()).getWidth());
    }
}
