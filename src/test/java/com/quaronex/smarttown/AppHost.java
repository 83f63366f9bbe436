package com.quaronex.smarttown;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quaronex.smarttown.viewactivity.mainscreen.adddevice.bt.service.BluetoothLeService;
import com.quaronex.smarttown.viewactivity.registration.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tracker.Tracker;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: start the app as its host does, follow the screens it opens, look at them. */
public final class AppHost {
    private AppHost() {
    }

    /** Starts the manifest's MAIN/LAUNCHER activity, as a launcher would. */
    public static Activity launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        String name = found.get(0).activityInfo.name;
        main.setClassName(RuntimeEnvironment.getApplication(), name);
        return start(main);
    }

    private static final List<ActivityController<? extends Activity>> STARTED = new ArrayList<>();

    /**
     * Destroys what the test started, as the system would at the end of the process, so no screen
     * stays registered on the static EventBus into the next test.
     */
    public static void finishAll() {
        for (ActivityController<? extends Activity> controller : STARTED) {
            for (Runnable step : new Runnable[] {controller::pause, controller::stop, controller::destroy}) {
                try {
                    step.run();
                } catch (RuntimeException alreadyThere) {
                    // the app itself already took the activity past this step
                }
            }
        }
        STARTED.clear();
    }

    /** Takes a started activity through pause, stop and destroy, as the system does once it finishes. */
    public static void close(Activity activity) {
        for (ActivityController<? extends Activity> controller : STARTED) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
                STARTED.remove(controller);
                idle();
                return;
            }
        }
        throw new AssertionError(activity + " was not started here");
    }

    /** Builds and resumes the activity an intent names, the way the system would start it. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        STARTED.add(controller);
        Activity activity = controller.get();
        idle();
        return activity;
    }

    /** Starts the next activity that {@code from} asked for; fails if it asked for none. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        return start(next);
    }

    /**
     * Starts the activity that {@code from} asked a result of; the request stays queued, for the
     * result to be handed back.
     */
    public static Activity followForResult(Activity from) throws ClassNotFoundException {
        return start(shadowOf(from).peekNextStartedActivityForResult().intent);
    }

    /** A seeded town (city, area, town) of the cloud replacement's township directory. */
    public static final String[] TOWN = {"新竹市", "東區", "光明里"};

    /**
     * Makes a verified account on the cloud replacement, registered in {@link #TOWN}, and logs it in
     * through the real LoginActivity; returns the screen the login opened.
     */
    public static Activity signUpAndLogin(cloud.CloudServer cloud, String name) throws Exception {
        signUp(cloud, name);
        return login(name, "password1");
    }

    /** Makes the account of {@link #signUpAndLogin} (password "password1") without logging in; returns its uid. */
    public static String signUp(cloud.CloudServer cloud, String name) {
        String uid = cloud.createUser(name, name + "@mail.example", "password1", true);
        cloud.addUserLocation(name, TOWN[0], TOWN[1], TOWN[2]);
        cloud.editUserInfo(name, "{\"city\":\"" + TOWN[0] + "\",\"area\":\"" + TOWN[1] + "\",\"town\":\""
                + TOWN[2] + "\",\"sos\":false}");
        return uid;
    }

    /** Types the credentials into LoginActivity, signs in and follows the screen it opens. */
    public static Activity login(String id, String pwd) throws Exception {
        return follow(signIn(id, pwd));
    }

    /** Types the credentials into LoginActivity and signs in; returns it once it asks for the next screen. */
    public static Activity signIn(String id, String pwd) throws Exception {
        final Activity login = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.edit_userName)).setText(id);
        ((EditText) login.findViewById(R.id.edit_pwd)).setText(pwd);
        login.findViewById(R.id.btn_login).performClick();
        await(() -> shadowOf(login).peekNextStartedActivity() != null, 20000);
        return login;
    }

    /**
     * Turns Bluetooth on, lets bindService hand out a real BluetoothLeService and puts a tracker
     * (the stand-in of stubs/tracker) on the air.
     */
    public static Tracker trackerOnTheAir(String mac, String name) {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        Intent bind = new Intent(app, BluetoothLeService.class);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, BluetoothLeService.class), service.onBind(bind));
        return Tracker.install(app, mac, name);
    }

    /** Installs an app that answers the action (and mime type). */
    public static void installApp(String name, String action, String type) throws Exception {
        ComponentName app = new ComponentName("example." + name, "example." + name + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) {
            filter.addDataType(type);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** Clicks the left drawer's row showing this text, as a tap on it would. */
    public static void clickRow(Activity menu, int text) {
        ListView rows = (ListView) menu.findViewById(R.id.list_account);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView name = (TextView) row.findViewById(R.id.txt_account_list_name);
            if (name.getText().toString().equals(menu.getString(text))) {
                rows.performItemClick(row, rows.getFirstVisiblePosition() + i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + menu.getString(text));
    }

    /** Runs what the main looper has queued, including delayed posts. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Waits (up to the timeout) for background work to post back, running the main looper. */
    public static void await(java.util.function.BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }

    /** The texts of the shown text views, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into target/screenshots/NAME.png (needs GraphicsMode NATIVE). */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
