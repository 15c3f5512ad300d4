/*
 * Two Robolectric tests. The first plugs a dynamic-proxy sign-in service into AppAuth, logs the
 * name of each method called on it, and checks that calls made through AppAuth reach it and that
 * the current user id is read from the proxy user. The second writes an 8×8 PNG to the cache
 * folder and shows it through ImageCache by its file address, polling the main looper until a
 * bitmap appears. It then checks that a null address shows the given placeholder.
 */
package com.britedex.widget.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.britedex.widget.R;
import com.britedex.widget.models.user.IUser;
import com.britedex.widget.util.ImageCache;
import com.britedex.widget.util.auth.AppAuth;
import com.britedex.widget.util.auth.IAppAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs: AppAuth hands each call to the sign-in service a program plugs in and reads the user from
 * it; ImageCache shows an image from its address, or the placeholder.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthAndImagesTest {

    @Test
    public void appAuthForwardsToThePluggedService() {
        List<String> calls = new ArrayList<>();
        // The fake user answers getUserId and returns null for every other method.
        IUser user = (IUser) Proxy.newProxyInstance(IUser.class.getClassLoader(), new Class<?>[]{IUser.class},
                (proxy, method, args) -> method.getName().equals("getUserId") ? "user-7" : null);
        IAppAuth service = (IAppAuth) Proxy.newProxyInstance(IAppAuth.class.getClassLoader(), new Class<?>[]{IAppAuth.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    // Methods returning boolean answer true, which is what lets the verified-email
                    // check pass. getUser hands back the fake user, and everything else gets null.
                    return method.getName().equals("getUser") ? user
                            : method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        // The service is plugged in before the first call through AppAuth.i(), so each call that
        // follows lands on the proxy.
        AppAuth.setAppAuthDS(service);
        AppAuth.i().signInEmail("anna@example.com", "secret");
        assertTrue(AppAuth.i().isVerifiedEmail());
        assertEquals("user-7", AppAuth.getUserIdCurrent());
        // containsAll ignores order and repeats. It only proves that each of these three calls
        // reached the service at least once.
        assertTrue(calls.containsAll(List.of("signInEmail", "isVerifiedEmail", "getUser")));
    }

    @Test
    public void imageCacheShowsAFileOrThePlaceholder() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ImageCache.displayImage("file://" + file.getAbsolutePath(), view);
        long end = System.currentTimeMillis() + 5000;
        // The image loads asynchronously. The loop idles the main looper every 20 ms so the posted
        // result can run, and gives up after 5 s.
        while (!(view.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Width 8 shows that the drawable is the bitmap read from the file and not some other
        // image.
        assertEquals(8, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

        ImageCache.displayImage(null, view, R.drawable.ic_profile_empty);
        // The shadow records which resource a drawable came from. That proves the null address
        // fell back to the placeholder resource.
        assertEquals(R.drawable.ic_profile_empty, shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
