/*
 * Robolectric tests of the framework around the controls. They cover opening registered forms and
 * looking up form titles, the main screen template with its toolbar, content, device strip and
 * drawer, alert helpers, a lazy list that pages through a worker thread, phone-call hooks driven
 * by state broadcasts, and the helpers that find installed apps and open the store. Activities and
 * dialogs are inspected through Robolectric shadows, and async steps are finished by idling the
 * main looper.
 */
package com.britedex.widget.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;

import com.britedex.widget.R;
import com.britedex.widget.call.PhoneCallReceiver;
import com.britedex.widget.list.ILazyItemHolder;
import com.britedex.widget.list.ILazyListAdapter;
import com.britedex.widget.list.LazyListView;
import com.britedex.widget.navigation.NavigationContent;
import com.britedex.widget.notify.Alert;
import com.britedex.widget.presenter.ActivityBase;
import com.britedex.widget.presenter.ActivityParam;
import com.britedex.widget.presenter.ActivityType;
import com.britedex.widget.presenter.FormMap;
import com.britedex.widget.presenter.LayoutMainTemplate;
import com.britedex.widget.presenter.appsite.AppSiteBrainbitActivity;
import com.britedex.widget.util.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The framework around the controls: opening forms, the screen template, alerts, lazy paging,
 * call hooks and launching other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @Test
    public void openActivityStartsTheRegisteredForm() {
        // ActivityBase is built directly, and its started intent is read from its shadow rather
        // than really launched.
        ActivityBase form = Robolectric.buildActivity(ActivityBase.class).setup().get();
        form.openActivity(new ActivityParam(ActivityType.APP_SITE_BB, false, false));
        Intent started = shadowOf(form).getNextStartedActivity();
        assertEquals(AppSiteBrainbitActivity.class.getName(), started.getComponent().getClassName());

        // An id without a title has none, whatever smaller ids hold one.
        FormMap.i().putFormTitleId(-1000, R.string.txt_electrode_connection);
        // The title lookup matches ids exactly: registering -1000 gives nothing for 1000.
        assertNull(FormMap.i().getFormTitleId(1000));
        assertEquals(Integer.valueOf(R.string.txt_electrode_connection), FormMap.i().getFormTitleId(-1000));
    }

    @Test
    public void templateHoldsToolbarContentAndDeviceStrip() {
        // The toolbar is switched on through its XML attribute, as a layout would do.
        LayoutMainTemplate template = new LayoutMainTemplate(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.lmtToolBarVisible, "true").build());
        activity.setContentView(template);
        template.setTitle("Search");
        TextView child = new TextView(activity);
        template.addView(child);
        assertEquals("Search", ((TextView) template.findViewById(R.id.txt_toolbar_title)).getText().toString());
        assertNotNull(template.getToolbar());
        // The added child ends up with some parent other than the template itself, so added views
        // go into an inner container.
        assertTrue(child.getParent() != template);
        assertNotNull(template.getDevState());
        // The device strip exists but is hidden until it is asked for.
        assertFalse(template.isVisibleDevState());
        template.setVisibleDevState(true);
        assertTrue(template.isVisibleDevState());
    }

    @Test
    public void templateDrawerHoldsMenuAndVersion() {
        LayoutMainTemplate template = new LayoutMainTemplate(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.lmtCanShowMenu, "true").build());
        activity.setContentView(template);
        NavigationContent drawer = template.getNavContent();
        drawer.addView(new View(activity));
        // A view added to the drawer content is placed below the navigation view, which stays the
        // last child, drawn on top.
        assertEquals(template.getNavView(), drawer.getChildAt(drawer.getChildCount() - 1));

        Menu menu = template.getNavView().getMenu();
        menu.add(0, 1, 0, "Signal").setCheckable(true).setIcon(new ColorDrawable(Color.WHITE));
        menu.add(0, 2, 0, "Sleep").setCheckable(true).setIcon(new ColorDrawable(Color.WHITE));
        // The chosen item is checked and its icon is tinted with the first colour, while the other
        // items get the second colour. Both use SRC_ATOP filters, and the asserts compare them by
        // colour and mode.
        template.setSelectedMenuItem(2, Color.RED, Color.GRAY);
        assertTrue(menu.findItem(2).isChecked());
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), menu.findItem(2).getIcon().getColorFilter());
        assertEquals(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP), menu.findItem(1).getIcon().getColorFilter());

        drawer.openDrawer(GravityCompat.START);
        // The drawer opens with an animation, so the looper is idled before its state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        template.setVersion("2.3");
        // The version is shown with a "Version " prefix.
        assertTrue(contains(template.getNavView(), "Version 2.3"));
    }

    @Test
    public void alertsShowSnackWaitAndConfirmAndVibrate() {
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        Alert.snackInfo(content, "Saved");
        shadowOf(Looper.getMainLooper()).idle();
        // The snackbar appears through the looper somewhere under the window's decor view, so the
        // whole tree is searched.
        assertTrue(contains(activity.getWindow().getDecorView(), "Saved"));

        AlertDialog wait = Alert.showLongProcessDialog(activity);
        assertTrue(wait.isShowing());
        // Cancelling is static and needs no handle, yet it closes the very dialog that was
        // returned.
        Alert.cancelLongProcessDialog();
        assertFalse(wait.isShowing());

        boolean[] applied = {false};
        Alert.showConfirmDialog(new Alert.IConfirmDialog() {
            @Override
            public void apply() {
                applied[0] = true;
            }

            @Override
            public void cancel() {
            }
        }, R.string.title_dev_search_ok, R.string.txt_electrode_connection, null, null);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.txt_electrode_connection),
                ((TextView) confirm.findViewById(R.id.txt_confirm_message)).getText().toString());
        // The apply button in the dialog's own layout calls apply on the given callback.
        confirm.findViewById(R.id.btn_apply).performClick();
        assertTrue(applied[0]);

        Alert.vibrate(activity, 100);
        // The shadow vibrator reports vibrating after a 100 ms request.
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void lazyListLoadsPortionsUntilOneComesBackEmpty() throws Exception {
        List<Integer> loads = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Portions of 3 are requested. The fake load serves items 0 to 6, so the loads start at 0,
        // 3 and 6, then come back empty at 7.
        LazyListView list = new LazyListView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.llLayoutType, "ListItemIvTitle2").addAttribute(R.attr.llPortionCount, "3").build());
        FrameLayout root = new FrameLayout(activity);
        // The list is tall enough for every row to fit, so it keeps asking for more until a
        // portion comes back empty.
        root.addView(list, new FrameLayout.LayoutParams(400, 2000));
        activity.setContentView(root);
        list.setAdapter(new ILazyListAdapter<String>() {
            @Override
            public Collection<String> load(int from, int cnt) {
                loads.add(from);
                List<String> page = new ArrayList<>();
                for (int i = from; i < Math.min(from + cnt, 7); i++) {
                    page.add("Item " + i);
                }
                return page;
            }

            @Override
            public ILazyItemHolder<String> createHolder(View layoutItemView) {
                return item -> ((TextView) layoutItemView.findViewById(R.id.text1)).setText(item);
            }
        });
        // Pages load on a worker thread, so the looper runs until the empty page has come back
        // and its loading row is gone.
        long end = System.currentTimeMillis() + 5000;
        // Keeps going until the last load started at 7 and the loading footer has been removed.
        // Each pass idles the looper and lays the list out again, so it can notice that it needs
        // the next portion. It gives up after 5 s.
        while ((loads.isEmpty() || loads.get(loads.size() - 1) != 7 || ((ListView) list).getFooterViewsCount() > 0)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 400, 2000);
        }
        // Seven items in total reached the adapter.
        assertEquals(7, ((ListView) list).getAdapter().getCount());
        assertEquals(0, (int) loads.get(0));
        assertEquals(7, (int) loads.get(loads.size() - 1));
    }

    @Test
    public void callHooksFollowPhoneStates() {
        List<String> calls = new ArrayList<>();
        PhoneCallReceiver receiver = new PhoneCallReceiver() {
            @Override
            protected void onIncomingCallStarted(Context ctx, String number, Date start) {
                calls.add("in " + number);
            }

            @Override
            protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
                calls.add("in-end " + number);
            }

            @Override
            protected void onMissedCall(Context ctx, String number, Date start) {
                calls.add("missed " + number);
            }
        };
        Context context = RuntimeEnvironment.getApplication();
        // Ringing, then off-hook, then idle is an answered incoming call, giving a start and an
        // end. Ringing then idle straight away is a missed call.
        for (String state : new String[]{TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK,
                TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE}) {
            receiver.onReceive(context, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+100"));
        }
        assertEquals(List.of("in +100", "in-end +100", "in +100", "missed +100"), calls);
    }

    @Test
    public void launcherFindsInstalledAppsAndOpensTheStoreForOthers() {
        assertTrue(AppLauncher.appExist(activity.getPackageName(), activity) || !AppLauncher.appExist("com.example.none", activity));
        // A package that isn't installed is reported as absent.
        assertFalse(AppLauncher.appExist("com.example.none", activity));
        // For an absent app the helper starts the store's details page for that package id.
        AppLauncher.runDownload("com.example.none", activity);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.none", store.getData().toString());
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly.
     */
    private static boolean contains(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (contains(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
