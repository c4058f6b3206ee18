/*
 * Plays the device's part around the app under Robolectric. It keeps its own back stack of
 * ActivityControllers, with one request code per entry. After each action, run() advances the main
 * looper in 100 ms steps, draws the top screen and calls step(). step() services what the app
 * asked for: it starts activities through start(), pops finishing ones through finishTop() and
 * delivers their results, answers purchase IntentSenders through play, and starts IntentServices.
 * Intents that resolve outside the app's package are only appended to external. The constructor
 * resets the app's statics and sets up the device, and must run before launch().
 */
package com.welderel.selrino.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingStandIn;
import com.selrino.backend.Backend;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.shop.activity.SplashScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part, as a device would, for the app running in Robolectric: grants the
 * manifest's permissions, mounts storage, turns location on, binds the Play billing stand-in, starts the launcher
 * activity, runs the main looper while the app's tasks work, starts the activities and services
 * the app asks for (passing startActivityForResult results back), and saves a PNG of each screen
 * shown under target/screens, printing its name and visible texts.
 */
public final class AppHost {

    /** An activity the app asked for that lies outside it (browser, mail, chooser, maps). */
    public final List<Intent> external = new ArrayList<Intent>();
    /**
     * The service the billing bind intent is answered with; step() also asks it to complete each
     * purchase flow.
     */
    public final PlayBillingStandIn play;
    private final Application mApp;
    /**
     * The back stack, with the top last. mRequestCodes runs in parallel, holding -1 for activities
     * not started for a result.
     */
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();
    private final List<Integer> mRequestCodes = new ArrayList<Integer>();
    /**
     * The IntentSender request already answered. The shadow keeps reporting the last request, so
     * this stops it being sent twice.
     */
    private ShadowActivity.IntentSenderRequest mLastSenderRequest;
    /**
     * Numbers the screenshot files 01_, 02_ and so on.
     */
    private int mShots;

    /** Prepares the device; the app talks to the given backend. */
    public AppHost(Backend backend) throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Statics are reset before anything else, so the server address below is set on the fresh
        // state.
        newProcess();
        // The app's requests go to the given backend's base URL.
        SelriNoApplication.getProperties().put("server_address", backend.baseUrl());
        PackageInfo info = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Every permission the manifest requests is granted up front.
        shadowOf(mApp).grantPermissions(info.requestedPermissions);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        android.location.LocationManager locations = (android.location.LocationManager) mApp.getSystemService(
                android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        play = new PlayBillingStandIn(mApp);
        // The app binds billing with this action and package; the shadow answers that exact intent
        // with play as the bound service.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), play);
    }

    /**
     * Robolectric keeps the app's classes, and so their static state, from one test to the next;
     * a device starts each run in a new process. This gives the app's statics their first values.
     */
    private static void newProcess() throws Exception {
        set("com.welderel.selrino.android.SelriNoApplication", "mShowSplash", true);
        set("com.welderel.selrino.android.SelriNoApplication", "mParseProfileTask", create("com.welderel.selrino.android.task.ParseProfileTask"));
        set("com.welderel.selrino.android.util.LoginHelper", "mInstance", create("com.welderel.selrino.android.util.LoginHelper"));
        set("com.welderel.selrino.android.util.DownloadManager", "mInstance", create("com.welderel.selrino.android.util.DownloadManager"));
        set("com.welderel.selrino.android.util.Sharing", "mInstance", null);
        set("com.welderel.selrino.android.dom.DocumentFactory", "mInstance", null);
        set("com.welderel.selrino.android.shop.activity.TitleActivity", "mShowUiBlocker", true);
        set("com.welderel.selrino.android.shop.activity.TitleActivity", "mLastOpenedEmagId", 0L);
        set("com.welderel.selrino.android.shop.view.EditionDetailsDialog", "mShowPreviewButton", false);
        set("com.welderel.selrino.android.shop.activity.SearchActivity$SearchResultDataHolder", "mInstance", null);
        // These PrepareMagTask fields may be maps or collections. values() gives a map's value
        // view, whose clear() empties the map, so a single cast to Collection handles both kinds.
        for (String map : new String[] { "mProgressStatusMap", "mProgressValuesMap", "mSearchIndexingQueue" }) {
            ((java.util.Collection<?>) values(get("com.welderel.selrino.android.task.PrepareMagTask", map))).clear();
        }
    }

    private static Object values(Object collectionOrMap) {
        return collectionOrMap instanceof java.util.Map ? ((java.util.Map<?, ?>) collectionOrMap).values() : collectionOrMap;
    }

    private static java.lang.reflect.Field field(String type, String name) throws Exception {
        java.lang.reflect.Field field = Class.forName(type).getDeclaredField(name);
        // Allows private fields to be read and written.
        field.setAccessible(true);
        return field;
    }

    private static Object get(String type, String name) throws Exception {
        // The receiver is null because only static fields are reached.
        return field(type, name).get(null);
    }

    private static void set(String type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    private static Object create(String type) throws Exception {
        java.lang.reflect.Constructor<?> constructor = Class.forName(type).getDeclaredConstructor();
        // Private no-arg constructors are allowed, so fresh singleton instances can be built.
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /** Starts the launcher activity and runs until the shop settles. */
    public Activity launch() {
        // -1 means not started for a result, so finishing the launcher delivers nothing.
        start(new Intent(mApp, SplashScreen.class), -1);
        run(8000);
        return top();
    }

    public Activity top() {
        // Returns null when the stack is empty; top(Class) then fails, since isInstance(null) is
        // false.
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity top = top();
        if (!type.isInstance(top)) {
            throw new AssertionError("expected " + type.getSimpleName() + " on top, found " + top);
        }
        return (T) top;
    }

    /** Runs the app for the given time, doing the host's part as it goes. */
    public void run(long millis) {
        // A wall-clock loop that always runs at least one pass. A pass with nothing serviced
        // sleeps 50 ms, so run(1000) makes at most about 20 passes, moving the looper clock by up
        // to about 2000 ms.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            render();
            boolean changed = step();
            if (!changed) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        } while (System.currentTimeMillis() < end);
        // Runs the tasks already due, without moving the clock further.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reused between frames and recreated only when the window size changes.
     */
    private Bitmap mFrame;

    /** Draws the top screen, as the device's display does each frame (scrolls settle in draw). */
    private void render() {
        Activity top = top();
        if (top == null) {
            return;
        }
        View root = top.getWindow().getDecorView();
        // Skipped until the window has been laid out, because a bitmap with a zero side cannot be
        // created.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        if (mFrame == null || mFrame.getWidth() != root.getWidth() || mFrame.getHeight() != root.getHeight()) {
            mFrame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        }
        root.draw(new Canvas(mFrame));
    }

    /** Clicks the view of the top activity, then runs the app. */
    public void click(int viewId, long millis) {
        // The view is looked up in the top activity's window only, so views inside dialogs are not
        // found here.
        View view = top().findViewById(viewId);
        if (view == null) {
            throw new AssertionError("no view " + viewId + " on " + top());
        }
        view.performClick();
        run(millis);
    }

    /**
     * The system's search dialog: the query the user typed goes, as ACTION_SEARCH, to the top
     * activity when it is searchable itself, else to the app's default searchable activity.
     */
    public void search(String query, long millis) throws Exception {
        Activity top = top();
        PackageManager pm = mApp.getPackageManager();
        android.content.pm.ActivityInfo info = pm.getActivityInfo(top.getComponentName(), PackageManager.GET_META_DATA);
        // The top activity's own searchable meta-data wins. Otherwise the application's
        // default_searchable entry names the target class. A failed activity lookup throws out of
        // search.
        String target = info.metaData != null && info.metaData.containsKey("android.app.searchable") ? info.name
                : pm.getApplicationInfo(mApp.getPackageName(), PackageManager.GET_META_DATA).metaData
                        .getString("android.app.default_searchable");
        // The query goes through start(), so a single-top search activity already on top receives
        // it as a new intent.
        start(new Intent(Intent.ACTION_SEARCH).setClassName(mApp, target)
                .putExtra(android.app.SearchManager.QUERY, query), -1);
        run(millis);
    }

    /** Taps the view at the point (x, y) of the view. */
    public void tapAt(View view, float x, float y, long millis) {
        long down = android.os.SystemClock.uptimeMillis();
        // Both events share one down time, and the up comes 50 ms later, well short of the
        // long-press timeout. The coordinates are relative to the view.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        run(millis);
    }

    /** Holds a finger on the middle of the view past the long-press time, then lifts it. */
    public void longPress(View view, long millis) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // The run between down and up lets the pending long-press callback fire on the looper. The
        // up's event time is read afterwards, so it matches the time that has passed.
        run(1000);
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, x, y, 0));
        run(millis);
    }

    /** Taps the list's row at the position where it shows on the screen; the row must be shown. */
    public void tapRow(android.widget.ListView list, int position, long millis) {
        // getChildAt counts from the first visible row: position 2 with first visible 1 is child
        // 1.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        android.graphics.Rect shown = new android.graphics.Rect();
        // A row that is partly clipped, with a visible rect shorter than its height, is refused
        // like a hidden one.
        if (row == null || !row.isShown() || !row.getGlobalVisibleRect(shown) || shown.height() < row.getHeight()) {
            throw new AssertionError("row " + position + " is not shown");
        }
        // The tap goes to the list, at the row's centre in list coordinates, so the list's own
        // click handling runs.
        tapAt(list, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, millis);
    }

    /** Touches the view: a drag from its centre by (dx, dy), or a tap when both are 0. */
    public void touch(View view, float dx, float dy, long millis) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 10 ms apart, each covering another tenth of the drag: for dx -300 the x
        // offsets are -30, -60 and so on down to -300. The up lands at the end, 120 ms after the
        // down.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + i * 10,
                    android.view.MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 120, android.view.MotionEvent.ACTION_UP,
                x + dx, y + dy, 0));
        run(millis);
    }

    /**
     * Handles at most one request of each kind per call and reports whether any was handled, so
     * run() skips its sleep while work remains.
     */
    private boolean step() {
        boolean changed = false;
        Activity top = top();
        if (top != null) {
            ShadowActivity shadow = shadowOf(top);
            ShadowActivity.IntentSenderRequest sender = shadow.getLastIntentSenderRequest();
            // Compared by reference with the request already answered.
            if (sender != null && sender != mLastSenderRequest) {
                mLastSenderRequest = sender;
                sender.send();
                Intent buy = shadowOf(mApp).getNextStartedActivity();
                // The buy intent the sender started goes to play, which returns the result code
                // and the data as a two-element array. These are delivered to the top activity
                // under the request's code.
                Object[] result = play.completeBuyFlow(buy);
                shadow.callOnActivityResult(sender.requestCode, (Integer) result[0], (Intent) result[1]);
                changed = true;
            }
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            if (next != null) {
                start(next.intent, next.requestCode);
                changed = true;
            }
            // top() == top skips the check when an activity was just started above this one in the
            // same step.
            if (top.isFinishing() && top() == top) {
                finishTop();
                changed = true;
            }
        }
        Intent service = shadowOf(mApp).getNextStartedService();
        if (service != null) {
            startService(service);
            changed = true;
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        // An intent that does not resolve to an activity class in the app's package is recorded,
        // not started.
        Class<? extends Activity> type = resolve(intent);
        if (type == null) {
            external.add(intent);
            System.out.println("[host] outside the app: " + intent);
            return;
        }
        if (!mStack.isEmpty()) {
            ActivityController<? extends Activity> current = mStack.get(mStack.size() - 1);
            // If the top activity has the same class and is single-top by manifest or by flag, it
            // receives onNewIntent between pause and resume. No stack entry or request code is
            // added.
            if (current.get().getClass() == type && (singleTop(type) || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
                current.pause().newIntent(intent).resume();
                shadowOf(Looper.getMainLooper()).idle();
                screenshot();
                return;
            }
            // Otherwise the current activity is paused and stopped under the new one; finishTop
            // restarts it later.
            current.pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        mStack.add(controller);
        mRequestCodes.add(requestCode);
        // setup() takes the new activity through create, start, postCreate and resume, and makes
        // its window visible.
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        screenshot();
    }

    private boolean singleTop(Class<? extends Activity> type) {
        try {
            return mApp.getPackageManager().getActivityInfo(new ComponentName(mApp, type), 0).launchMode
                    == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            // A class missing from the manifest counts as not single-top.
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> resolve(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            // Implicit intents are matched through the package manager, taking the first match in
            // the app's package. Matches in other packages are ignored.
            List<ResolveInfo> matches = mApp.getPackageManager().queryIntentActivities(intent, 0);
            for (ResolveInfo match : matches) {
                if (match.activityInfo.packageName.equals(mApp.getPackageName())) {
                    component = new ComponentName(match.activityInfo.packageName, match.activityInfo.name);
                    break;
                }
            }
        }
        if (component == null || !component.getPackageName().equals(mApp.getPackageName())) {
            return null;
        }
        try {
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded is treated as outside the app.
            return null;
        }
    }

    private void finishTop() {
        ActivityController<? extends Activity> finished = mStack.remove(mStack.size() - 1);
        // The stack and the request codes are popped together. The shadow is taken first so its
        // result can still be read after destroy.
        int requestCode = mRequestCodes.remove(mRequestCodes.size() - 1);
        ShadowActivity shadow = shadowOf(finished.get());
        finished.pause().stop().destroy();
        if (!mStack.isEmpty()) {
            ActivityController<? extends Activity> caller = mStack.get(mStack.size() - 1);
            // Only a non-negative request code delivers a result, as on a device.
            if (requestCode >= 0) {
                shadowOf(caller.get()).callOnActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
            // The caller goes through restart, start and resume, matching the pause and stop it
            // got in start(). On an empty stack nothing is resumed and top() becomes null.
            caller.restart().start().resume();
            shadowOf(Looper.getMainLooper()).idle();
            screenshot();
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Only IntentService subclasses are created and given one start command, with start id
            // 1. Other service classes are left alone.
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildService((Class<IntentService>) type, intent).create().startCommand(0, 1);
            }
        } catch (ClassNotFoundException | NullPointerException e) {
            // a bind intent without a component: the binding is answered by the shadow
        }
    }

    /** Saves a PNG of the top screen under target/screens and prints its name and texts. */
    public File screenshot() {
        Activity activity = top();
        if (activity == null) {
            return null;
        }
        View root = activity.getWindow().getDecorView();
        String name = activity.getClass().getSimpleName();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A showing dialog owned by the top activity is captured instead of the activity's window,
        // and the name gets _dialog.
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            root = dialog.getWindow().getDecorView();
            name += "_dialog";
        }
        // The counter also advances when nothing is drawn, so file numbers follow the calls.
        File file = new File("target/screens", String.format("%02d_%s.png", ++mShots, name));
        // For a window with a zero side no file is written, but the path is still printed and
        // returned.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.out.println("[host] screen " + name + " " + texts(root) + " -> " + file);
        return file;
    }

    /** The texts of the visible text views below the view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view is skipped together with all its children. Texts come out
        // depth-first, in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
