/*
 * Acts as the device around the app so tests and the console can use it like a phone. Each action
 * ends in settle, which lets the phone's time pass in 16 ms frames through advance. advance and
 * pump repeatedly call components(), which turns what Robolectric only records into real lifecycle
 * calls: started and finished activities, service requests collected in PhoneServices.requests,
 * self-stops, permission requests and new surfaces. pump also idles the main looper until no
 * thread of the listed packages is running for 40 ms. The stack and state fields track each
 * activity's lifecycle. The service maps make sure a service is destroyed only once it is both
 * stopped and unbound. Screen queries look at the top activity's dialogs before its own window.
 */
package com.callerix.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone around the app under Robolectric. It starts the activities, services and receivers
 * that the app asks for (Robolectric alone only records such requests), keeps the back stack,
 * delivers activity results, binds services, answers permission requests, makes the surfaces of
 * SurfaceView and TextureView available, and lets time pass while network answers arrive. The
 * console and the tests drive the app through it.
 */
public class Phone {
    /**
     * Lifecycle states ordered so that kill's test state >= PAUSED covers both PAUSED and RESUMED.
     */
    static final int RESUMED = 3, PAUSED = 2, STOPPED = 1;
    /**
     * Package prefixes of app and library work: a running thread with a stack frame from any of
     * them counts as busy, so pump keeps waiting for network answers.
     */
    static final String[] WORKERS = {"com.android.volley", "com.squareup", "com.bumptech", "net.gotev",
            "com.callerix", "com.facebook", "com.google.android.gms", "android.app.IntentService"};

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Descriptions of intents aimed outside the app's package, in the order sent; show() prints
     * and then empties it.
     */
    public final List<String> outside = new ArrayList<>();
    /**
     * When set, every permission request is answered as denied.
     */
    public boolean denyPermissions;
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The last lifecycle state the phone drove each activity to; open, finishedActivities and kill
     * read it to choose which calls are still due.
     */
    final Map<Activity, Integer> state = new HashMap<>();
    /**
     * For an activity started for a result: its caller activity and the intent it sent, used to
     * deliver the result when it finishes.
     */
    final Map<Activity, Object[]> callers = new HashMap<>();
    /**
     * Insertion order keeps running() listing services in the order they were created.
     */
    final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * One binder per service, from its first onBind, handed to every later binding until the last
     * unbind drops it.
     */
    final Map<String, IBinder> binders = new HashMap<>();
    /**
     * The start id of each service's most recent start; stopSelf with an id stops only when it
     * matches this, as on a device.
     */
    final Map<String, Integer> lastStartId = new HashMap<>();
    final Map<ServiceConnection, String> bindings = new HashMap<>();
    /**
     * Services told to stop while still bound; they are destroyed when their last binding goes.
     */
    final Set<String> stopAsked = new HashSet<>();
    /**
     * Weak keys let views of closed screens be collected; each value holds the callbacks and
     * listeners already given a surface, so each gets one only once.
     */
    final Map<Object, Set<Object>> surfaced = new WeakHashMap<>();
    final int widgetId;
    /**
     * startIds numbers starts across all services; toastsSeen is how many shown toasts toasts()
     * has already returned.
     */
    int startIds, toastsSeen;
    /**
     * The permission request last answered, so the same request is not answered twice.
     */
    Object lastPermissionRequest;

    public Phone() {
        // A gallery provider under the MediaStore authority answers the app's media queries.
        Robolectric.setupContentProvider(PhoneGallery.class, MediaStore.AUTHORITY);
        // The created widget's id is what widgetView and widget() read the widget's views by.
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(PlayerWidget.class, R.layout.widget_player);
        // a new phone: the local broadcast manager of an earlier one (a static singleton holding
        // that phone's app, whose preferences its receivers were handed) is gone
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
    }

    /** Taps the app's icon. */
    public Phone launch() {
        // An explicit launcher intent for SplashActivity, opened directly, as the launcher would
        // do.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
        open(intent, null);
        return settle();
    }

    /** Closes every screen and stops every service, as when the phone turns off. */
    public void close() {
        while (!stack.isEmpty()) kill(stack.remove(stack.size() - 1));
        // The keys are copied because destroyService removes entries from the map.
        for (String name : new ArrayList<>(services.keySet())) destroyService(name);
        // Pending requests from the closed app are dropped so a later launch does not carry them
        // out.
        PhoneServices.requests.clear();
    }

    public Activity top() {
        // Null when the stack is empty, which show() reports as the home screen.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    // ---------------------------------------------------------------- time and the phone's part

    /** Runs what is due now, and keeps running it until the app's network work has gone quiet. */
    public Phone pump() {
        // A 30 s wall-clock cap; quiet means 40 ms of wall time with no component work, no due
        // looper task and no busy thread. While a network thread is waiting for an answer, busy()
        // keeps resetting quietFrom, so pump keeps running until the answer arrives.
        long quietFrom = System.currentTimeMillis(), end = quietFrom + 30000;
        while (System.currentTimeMillis() < end) {
            boolean did = components();
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                // idle runs only tasks due at the current looper time; it does not move the
                // phone's clock.
                shadowOf(Looper.getMainLooper()).idle();
                did = true;
            }
            long now = System.currentTimeMillis();
            if (did || busy()) {
                quietFrom = now;
            } else if (now - quietFrom >= 40) {
                break;
            }
            // Sleeping only when nothing ran gives background threads time without slowing a pass
            // that made progress.
            if (!did) sleep(5);
        }
        return this;
    }

    /** Lets ms of the phone's time pass, frame by frame. */
    public Phone advance(long ms) {
        // Work started by the action settles first, before any time passes.
        pump();
        while (ms > 0) {
            // Steps of 16 ms match frames at about 60 per second.
            long step = Math.min(ms, 16);
            if (top() == null) { // nothing on the screen, no frames: the time runs on to the next task due
                long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
                // With no screen, no frames are drawn, so time jumps to the next due task; 0 means
                // nothing is queued and all remaining ms pass at once. E.g. ms=5000 with a task
                // due in 1200 ms: step = min(5000, max(16, 1200)) = 1200.
                step = next == 0 ? ms : Math.min(ms, Math.max(step, next - SystemClock.uptimeMillis()));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            ms -= step;
            draw();
            // The non-short-circuit | runs components() even when busy() would already be true, so
            // recorded requests are carried out each frame.
            if (components() | busy()) pump();
        }
        // A final pump lets work set off by the last frame finish.
        return pump();
    }

    /** A frame is drawn: each view on the screen computes its scroll, as View.draw does (panels and pagers slide). */
    void draw() {
        for (View root : roots())
            for (View view : all(root))
                if (view.isShown()) view.computeScroll();
    }

    /** After each action a few frames pass, so the screen is laid out and drawn. */
    public Phone settle() {
        return advance(100);
    }

    boolean components() {
        // Every step runs on each call, since |= does not short-circuit; a true result tells pump
        // something changed and it should loop again.
        boolean did = serviceRequests();
        did |= startedActivities();
        did |= finishedActivities();
        did |= stoppedServices();
        did |= permissionRequests();
        did |= surfaces();
        return did;
    }

    static boolean busy() {
        // only the running threads' stacks are read (a dump of all threads grows slow as idle ones pile up)
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) root = root.getParent();
        // activeCount is only an estimate and enumerate silently drops threads that do not fit, so
        // the array is given room to spare.
        Thread[] threads = new Thread[root.activeCount() * 2 + 16];
        for (int i = 0, n = root.enumerate(threads); i < n; i++) {
            Thread thread = threads[i];
            // The calling thread is skipped, as are threads that are blocked or waiting, which do
            // no work; the thread named backend output is never counted.
            if (thread == Thread.currentThread() || thread.getState() != Thread.State.RUNNABLE
                    || thread.getName().equals("backend output")) continue;
            for (StackTraceElement frame : thread.getStackTrace())
                for (String worker : WORKERS)
                    if (frame.getClassName().startsWith(worker)) return true;
        }
        return false;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- activities

    boolean startedActivities() {
        List<Intent> started = new ArrayList<>();
        // The shadow hands out the newest intent first; inserting each at the front puts them back
        // in request order.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(0, i);
        if (started.isEmpty()) return false;
        List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
        if (top() != null)
            for (ShadowActivity.IntentForResult r; (r = shadowOf(top()).getNextStartedActivityForResult()) != null; ) forResult.add(r);
        for (Intent intent : started) {
            Object[] caller = null;
            for (ShadowActivity.IntentForResult r : forResult)
                if (r.intent == intent) caller = new Object[]{top(), intent};
            ComponentName component = intent.getComponent();
            // the system's permission dialog: permissionRequests answers it
            if (android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) continue;
            // An implicit intent or one for another package is only recorded in outside, not
            // opened.
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                outside.add(describe(intent));
                continue;
            }
            // CLEAR_TASK empties the whole stack before the new screen opens.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) kill(stack.remove(stack.size() - 1));
            }
            open(intent, caller);
        }
        // True even if every intent went outside the app, since the queue was drained.
        return true;
    }

    void open(Intent intent, Object[] caller) {
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // The order follows a device: the screen below pauses, the new one is created, started and
        // resumed, and only then is the one below stopped.
        if (below != null && state.get(below.get()) == RESUMED) {
            below.pause();
            state.put(below.get(), PAUSED);
        }
        Class<? extends Activity> type;
        try {
            // The intent must name a component; its class is loaded by name, and an unknown name
            // fails the test.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity " + intent.getComponent(), e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        state.put(controller.get(), RESUMED);
        if (caller != null) callers.put(controller.get(), caller);
        // setup runs create, start, post-create, resume and makes the window visible.
        controller.setup();
        if (below != null && state.get(below.get()) == PAUSED) {
            below.stop();
            state.put(below.get(), STOPPED);
        }
    }

    boolean finishedActivities() {
        boolean did = false;
        // Walking from the top down means removing index i does not shift entries not yet checked.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            Activity activity = controller.get();
            if (!activity.isFinishing()) continue;
            // Only the removal of the top screen brings the one beneath back to the front.
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (state.get(activity) == RESUMED) {
                controller.pause();
                state.put(activity, PAUSED);
            }
            Object[] caller = callers.remove(activity);
            // The result goes back to the caller through the shadow unless the caller is itself
            // finishing.
            if (caller != null && !((Activity) caller[0]).isFinishing()) {
                shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1],
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            if (wasTop && !stack.isEmpty()) {
                ActivityController<? extends Activity> next = stack.get(stack.size() - 1);
                // A stopped screen is restarted and then resumed; a paused one only needs resume.
                if (state.get(next.get()) == STOPPED) next.restart();
                if (state.get(next.get()) != RESUMED) next.resume();
                state.put(next.get(), RESUMED);
            }
            // The finishing screen is stopped and destroyed after the next one resumes, as on a
            // device.
            kill(controller);
            did = true;
        }
        return did;
    }

    void kill(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        // The state is read twice without being updated in between, so a resumed screen is both
        // paused and stopped; a stopped one goes straight to destroy.
        if (state.get(activity) == RESUMED) controller.pause();
        if (state.get(activity) >= PAUSED) controller.stop();
        controller.destroy();
        state.remove(activity);
        callers.remove(activity);
    }

    boolean permissionRequests() {
        Activity top = top();
        if (top == null) return false;
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        // Only a new request is answered; the shadow keeps returning the last one.
        if (request == null || request == lastPermissionRequest) return false;
        lastPermissionRequest = request;
        int[] results = new int[request.requestedPermissions.length];
        if (denyPermissions) {
            // -1 is PackageManager.PERMISSION_DENIED; when granting, the array keeps 0,
            // PERMISSION_GRANTED.
            java.util.Arrays.fill(results, -1);
            // as on a device, once denied a permission asks for a rationale the next time
            for (String permission : request.requestedPermissions)
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        } else {
            // Granting through the shadow makes later permission checks by the app answer granted.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // The activity hears the result directly, with the request code it used.
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    boolean surfaces() {
        boolean did = false;
        for (View root : roots()) {
            for (View view : all(root)) {
                // Only views on the screen get a surface, so a hidden player view waits until it
                // is shown.
                if (!visible(view)) continue;
                Set<Object> done = surfaced.computeIfAbsent(view, k -> new HashSet<>());
                if (view instanceof SurfaceView) {
                    ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(view)).getFakeSurfaceHolder();
                    for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                        // Callbacks added later get their own surface; ones already served are
                        // skipped.
                        if (!done.add(callback)) continue;
                        callback.surfaceCreated(holder);
                        // The surface's size is the view's current laid-out size.
                        callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                        did = true;
                    }
                } else if (view instanceof TextureView) {
                    TextureView.SurfaceTextureListener listener = ((TextureView) view).getSurfaceTextureListener();
                    if (listener != null && done.add(listener)) {
                        // A new SurfaceTexture is handed over with the view's size, once per
                        // listener.
                        listener.onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
                        did = true;
                    }
                }
            }
        }
        return did;
    }

    // ---------------------------------------------------------------- services

    boolean serviceRequests() {
        if (PhoneServices.requests.isEmpty()) return false;
        // The queue is copied and cleared first, so requests made by service callbacks during this
        // pass wait for the next pass.
        List<Object[]> todo = new ArrayList<>(PhoneServices.requests);
        PhoneServices.requests.clear();
        // as on a device, a connection hears of its binder only after the requests sent with it
        // (a bind followed by a start: onCreate, onBind, onStartCommand, then onServiceConnected)
        List<Runnable> connected = new ArrayList<>();
        for (Object[] request : todo) {
            Intent intent = (Intent) request[1];
            // Each request holds its kind, the intent and, for binds and unbinds, the connection;
            // an intent without a component gives no name, and start and bind then do nothing.
            String name = intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
            switch ((String) request[0]) {
                case "start":
                    if (name == null) break;
                    // Start ids grow across all services and are never reused.
                    int id = ++startIds;
                    lastStartId.put(name, id);
                    service(name, intent).onStartCommand(intent, 0, id);
                    break;
                case "stop":
                    if (name != null && services.containsKey(name)) {
                        stopAsked.add(name);
                        // A stop while still bound only marks the service; the last unbind
                        // destroys it.
                        if (!bindings.containsValue(name)) destroyService(name);
                    }
                    break;
                case "bind":
                    if (name == null) break;
                    Service service = service(name, intent);
                    // onBind runs only when no binder is cached for the name, so later bindings
                    // share the first one.
                    IBinder binder = binders.computeIfAbsent(name, k -> service.onBind(intent));
                    bindings.put((ServiceConnection) request[2], name);
                    ServiceConnection connection = (ServiceConnection) request[2];
                    connected.add(() -> {
                        // The callback is deferred until the whole batch has run, and is skipped
                        // if an unbind in the same batch removed the connection.
                        if (bindings.containsKey(connection)) connection.onServiceConnected(intent.getComponent(), binder);
                    });
                    break;
                default:
                    String bound = bindings.remove((ServiceConnection) request[2]);
                    // When the last binding of a service goes, it gets onUnbind and its binder is
                    // dropped; it is destroyed if a stop was asked or it was never started, i.e.
                    // bound only.
                    if (bound != null && !bindings.containsValue(bound) && services.containsKey(bound)) {
                        services.get(bound).get().onUnbind(intent);
                        binders.remove(bound);
                        if (stopAsked.contains(bound) || !lastStartId.containsKey(bound)) destroyService(bound);
                    }
            }
        }
        for (Runnable connection : connected) connection.run();
        // True whenever the queue held anything, even requests that were ignored.
        return true;
    }

    Service service(String name, Intent intent) {
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no service " + name, e);
            }
            // A fresh instance clears any stale stop mark; running() is updated after onCreate so
            // the ActivityManager lists it.
            services.put(name, controller);
            stopAsked.remove(name);
            controller.create();
            running();
        }
        return controller.get();
    }

    boolean stoppedServices() {
        boolean did = false;
        for (String name : new ArrayList<>(services.keySet())) {
            Service service = services.get(name).get();
            Integer last = lastStartId.get(name);
            // stopSelf() always counts; stopSelf(id) counts only for the latest start id. E.g.
            // after starts 3 and 5, stopSelf(3) leaves the service running and stopSelf(5) stops
            // it.
            if (shadowOf(service).isStoppedBySelf() || (last != null && shadowOf(service).getStopSelfId() == last)) {
                stopAsked.add(name);
                // A still-bound service is only marked, and the last unbind destroys it.
                if (!bindings.containsValue(name)) {
                    destroyService(name);
                    did = true;
                }
            }
        }
        return did;
    }

    void destroyService(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        binders.remove(name);
        lastStartId.remove(name);
        stopAsked.remove(name);
        // The bookkeeping and the running list are updated before onDestroy, so during onDestroy
        // the ActivityManager already leaves the service out.
        running();
        controller.destroy();
    }

    void running() {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            // Every tracked service is reported as started, including ones that are only bound.
            info.started = true;
            list.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    public <T extends Service> T runningService(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        // Services are keyed by class name; null if none of that class is running.
        return controller == null ? null : type.cast(controller.get());
    }

    // ---------------------------------------------------------------- the screen

    List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        // Shown dialogs are reversed to newest first, so views() and show() list the front-most
        // window before the activity beneath.
        Collections.reverse(dialogs);
        for (Dialog dialog : dialogs)
            if (onScreen(dialog) && dialog.getWindow() != null) roots.add(dialog.getWindow().getDecorView());
        if (top() != null) roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** A dialog is a window of its activity: on the screen only while that activity is the top one (a closed one's dialog is gone). */
    boolean onScreen(Dialog dialog) {
        Context context = dialog.getContext();
        // The dialog's context is unwrapped until an Activity is reached; a dialog with no
        // activity behind it counts as on screen whenever it is showing.
        while (!(context instanceof Activity) && context instanceof android.content.ContextWrapper)
            context = ((android.content.ContextWrapper) context).getBaseContext();
        return dialog.isShowing() && (!(context instanceof Activity) || context == top());
    }

    /** On the screen: shown, and not scrolled or paged out of sight. */
    static boolean visible(View view) {
        // getGlobalVisibleRect is false when parents clip the view away entirely, e.g. when it is
        // scrolled or paged out.
        return view.isShown() && view.getGlobalVisibleRect(new android.graphics.Rect());
    }

    static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        // Breadth-first: the list grows while it is walked, giving the root, its children, then
        // grandchildren.
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int c = 0; c < group.getChildCount(); c++) views.add(group.getChildAt(c));
            }
        }
        return views;
    }

    public List<View> views(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        // A name the app does not define is looked up among the framework's ids.
        if (id == 0) id = app.getResources().getIdentifier(idName, "id", "android");
        List<View> found = new ArrayList<>();
        for (View root : roots())
            for (View view : all(root))
                if (view.getId() == id && id != 0 && visible(view)) found.add(view);
        return found;
    }

    /** The n-th (from 1) visible view with that id; with a single list view, its n-th row; with a single group of children without ids, its n-th child. */
    public View view(String idName, int n) {
        List<View> found = views(idName);
        // Rows count among the list's attached children, i.e. the rows on the screen, from 1.
        if (found.size() == 1 && found.get(0) instanceof AdapterView && n > 0) {
            AdapterView<?> list = (AdapterView<?>) found.get(0);
            if (n > list.getChildCount()) throw new IllegalArgumentException("no row " + n + " in " + idName);
            return list.getChildAt(n - 1);
        }
        if (found.size() == 1 && found.get(0) instanceof android.support.design.widget.TabLayout && n > 0) {
            // A TabLayout's first child is the strip that holds the tab views.
            ViewGroup strip = (ViewGroup) ((ViewGroup) found.get(0)).getChildAt(0);
            if (n > strip.getChildCount()) throw new IllegalArgumentException("no tab " + n + " in " + idName);
            return strip.getChildAt(n - 1);
        }
        if (found.size() == 1 && found.get(0) instanceof ViewGroup && n > 0 && idlessChildren((ViewGroup) found.get(0))) {
            ViewGroup group = (ViewGroup) found.get(0);
            if (n > group.getChildCount()) throw new IllegalArgumentException("no child " + n + " in " + idName);
            return group.getChildAt(n - 1);
        }
        // n of 0 and 1 both give the first visible view.
        int index = Math.max(n, 1) - 1;
        if (index >= found.size()) throw new IllegalArgumentException("no visible view " + idName + (n > 1 ? " " + n : ""));
        return found.get(index);
    }

    public View view(String idName) {
        return view(idName, 0);
    }

    /** Whether the group has children and none of them carries an id (chips added by code carry none). */
    static boolean idlessChildren(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i).getId() != View.NO_ID) return false;
        // An empty group gives false, so the normal lookup by id applies.
        return group.getChildCount() > 0;
    }

    public String text(String idName) {
        return ((TextView) view(idName)).getText().toString();
    }

    // ---------------------------------------------------------------- a person's actions

    public Phone tap(String idName, int n) {
        // performClick runs the click listener directly, without touch events.
        view(idName, n).performClick();
        return settle();
    }

    public Phone tap(String idName) {
        return tap(idName, 0);
    }

    public Phone longTap(String idName, int n) {
        view(idName, n).performLongClick();
        return settle();
    }

    public Phone type(String idName, String text) {
        EditText box = (EditText) view(idName);
        // Focus comes first so focus listeners run, and the cursor is put at the end as after
        // typing.
        box.requestFocus();
        box.setText(text);
        box.setSelection(box.getText().length());
        return settle();
    }

    public Phone back() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The newest dialog on the screen gets Back; only when none is on the screen does the
        // activity.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (onScreen(dialogs.get(i))) {
                dialogs.get(i).onBackPressed();
                return settle();
            }
        }
        if (top() != null) top().onBackPressed();
        return settle();
    }

    public Phone up() {
        return menu("home");
    }

    public Phone menu(String idName) {
        // home maps to android.R.id.home, the Up button; other names are menu item ids of the top
        // activity.
        int id = idName.equals("home") ? android.R.id.home : app.getResources().getIdentifier(idName, "id", app.getPackageName());
        shadowOf(top()).clickMenuItem(id);
        return settle();
    }

    /** Opens page n (from 1) of a pager. */
    public Phone page(String idName, int n) {
        ((android.support.v4.view.ViewPager) view(idName)).setCurrentItem(n - 1, false);
        return settle();
    }

    /** Puts a finger on the view's middle, moves it dx pixels sideways and lifts it. */
    public Phone drag(String idName, int dx) {
        View view = view(idName);
        int[] at = new int[2];
        // Screen coordinates give the view's middle; the events are sent to the view itself.
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        int[][] steps = {{android.view.MotionEvent.ACTION_DOWN, 0}, {android.view.MotionEvent.ACTION_MOVE, dx}, {android.view.MotionEvent.ACTION_UP, dx}};
        for (int[] step : steps) {
            android.view.MotionEvent event = android.view.MotionEvent.obtain(down, SystemClock.uptimeMillis(), step[0], x + step[1], y, 0);
            view.dispatchTouchEvent(event);
            // Each event goes back to the pool once dispatched.
            event.recycle();
        }
        return settle();
    }

    /** The person drags the seek bar's thumb to progress. */
    public Phone seek(String idName, int progress) {
        SeekBar bar = (SeekBar) view(idName);
        // The listener is read from the private field, since SeekBar has no getter for it.
        SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
        if (listener != null) listener.onStartTrackingTouch(bar);
        // setProgressInternal with fromUser true and animate false, so the listener's
        // onProgressChanged sees a change made by the person.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
                ReflectionHelpers.ClassParameter.from(int.class, progress),
                ReflectionHelpers.ClassParameter.from(boolean.class, true),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        if (listener != null) listener.onStopTrackingTouch(bar);
        return settle();
    }

    /** Pulls the list down to refresh, where the layout lets it. */
    public Phone pull(String idName) {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) view(idName);
        // A disabled layout, or a child scrolled down, ignores the pull, as on a device.
        if (layout.isEnabled() && !layout.canChildScrollUp()) {
            layout.setRefreshing(true);
            // The spinner shows, then the private listener is called directly, as a finished pull
            // gesture would.
            SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(layout, "mListener");
            if (listener != null) listener.onRefresh();
        }
        return settle();
    }

    /** Swipes the scrolling view around it until the first shown view with that id is in sight. */
    public Phone scroll(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        for (View root : roots()) {
            for (View view : all(root)) {
                // isShown is used, not visible, because the target is usually scrolled out of
                // sight; the first match in any window is taken.
                if (id == 0 || view.getId() != id || !view.isShown()) continue;
                // true asks the scrolling parents to jump without animating.
                view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
                return settle();
            }
        }
        throw new IllegalArgumentException("no shown view " + idName);
    }

    public Phone waitMs(long ms) {
        return advance(ms);
    }

    /** Presses a button of the player's notification. */
    public Phone notification(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            // The expanded view is checked before the collapsed one.
            for (RemoteViews views : new RemoteViews[]{notification.bigContentView, notification.contentView}) {
                PendingIntent click = views == null ? null : clickOf(views, id);
                if (click != null) {
                    send(click);
                    return settle();
                }
            }
        }
        // a view with no button of its own (title, image): the tap opens what the notification opens
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            RemoteViews views = notification.contentView;
            // The content view is inflated to learn whether it holds a view with that id.
            if (notification.contentIntent != null && views != null && views.apply(app, new FrameLayout(app)).findViewById(id) != null) {
                send(notification.contentIntent);
                return settle();
            }
        }
        throw new IllegalArgumentException("no notification button " + idName);
    }

    /** Presses a button of the home-screen widget. */
    public Phone widget(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View button = widgetView().findViewById(id);
        if (button == null) throw new IllegalArgumentException("no widget view " + idName);
        button.performClick();
        return settle();
    }

    /** A headset key (play, next, prev) or the headphones being unplugged (unplug). */
    public Phone key(String name) {
        if (name.equals("unplug")) {
            // The noisy broadcast is what the system sends when headphones are unplugged.
            app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } else {
            // Any name other than next or prev is sent as the headset hook key.
            int code = name.equals("next") ? KeyEvent.KEYCODE_MEDIA_NEXT
                    : name.equals("prev") ? KeyEvent.KEYCODE_MEDIA_PREVIOUS : KeyEvent.KEYCODE_HEADSETHOOK;
            // Down and up go as two separate broadcasts, as a device sends them.
            for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, code, 0));
                app.sendBroadcast(intent);
            }
        }
        return settle();
    }

    /** Another app or a call takes or gives back the audio focus (loss, transient, duck, gain): the app's listener hears it. */
    public Phone focus(String change) {
        int code = change.equals("loss") ? AudioManager.AUDIOFOCUS_LOSS : change.equals("transient") ? AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                : change.equals("duck") ? AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK : change.equals("gain") ? AudioManager.AUDIOFOCUS_GAIN : 0;
        if (code == 0) throw new IllegalArgumentException("no focus change " + change);
        org.robolectric.shadows.ShadowAudioManager.AudioFocusRequest request = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
        if (request == null || request.listener == null) throw new IllegalArgumentException("the app asked for no audio focus");
        // Only the listener of the app's most recent focus request hears the change.
        request.listener.onAudioFocusChange(code);
        return settle();
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    View widgetView() {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
    }

    /** The home screen's widget host: an update sent to a provider reaches each of its widgets. */
    @org.robolectric.annotation.Implements(AppWidgetManager.class)
    public static class Widgets extends org.robolectric.shadows.ShadowAppWidgetManager {
        @org.robolectric.annotation.Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Updating by provider goes through the update by widget ids, so the widget created in
            // the constructor shows the new views.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    static PendingIntent clickOf(RemoteViews views, int id) {
        // RemoteViews keeps its click handlers in a private action list; the first
        // SetOnClickResponse action for the view id gives the pending intent.
        List<?> actions = ReflectionHelpers.getField(views, "mActions");
        if (actions == null) return null;
        for (Object action : actions) {
            if (!action.getClass().getSimpleName().equals("SetOnClickResponse")) continue;
            if ((int) ReflectionHelpers.getField(action, "mViewId") != id) continue;
            Object response = ReflectionHelpers.getField(action, "mResponse");
            return ReflectionHelpers.getField(response, "mPendingIntent");
        }
        return null;
    }

    static void send(PendingIntent intent) {
        try {
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled pending intent fails the test.
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- what the screen shows

    /** The toasts shown since the last call. */
    public List<String> toasts() {
        List<Toast> shown = shadowOf(app).getShownToasts();
        List<String> texts = new ArrayList<>();
        for (int i = toastsSeen; i < shown.size(); i++) {
            // The shadow's text field holds the toast's text; a toast built on a custom view gives
            // its views' texts instead.
            String text = ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(shown.get(i)), "text");
            if (text == null && shown.get(i).getView() != null) text = texts(shown.get(i).getView());
            texts.add(text);
        }
        // The cursor moves past every toast returned, so the next call sees only newer ones.
        toastsSeen = shown.size();
        return texts;
    }

    public String show() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        out.append("activity: ").append(top == null ? "(none: the home screen)" : top.getClass().getSimpleName()).append('\n');
        List<View> roots = roots();
        for (View root : roots) {
            if (top != null && root == top.getWindow().getDecorView()) {
                if (roots.size() > 1) out.append("under the dialog:\n");
            } else {
                out.append("dialog:\n");
            }
            list(root, 1, out);
        }
        // show() consumes the pending toasts and, below, the outside intents, so a later
        // assertToast no longer sees toasts shown before this dump.
        for (String toast : toasts()) out.append("toast: ").append(toast).append('\n');
        for (String intent : outside) out.append("opened outside the app: ").append(intent).append('\n');
        outside.clear();
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            // The collapsed view is preferred; the expanded one is added below only when both
            // exist.
            RemoteViews views = notification.contentView != null ? notification.contentView : notification.bigContentView;
            out.append("notification:");
            if (views != null) out.append(' ').append(texts(views.apply(app, new FrameLayout(app))));
            // a plain notification (no custom views): its title and text
            else out.append(" \"").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append("\" \"")
                    .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('"');
            if (views == notification.contentView && notification.bigContentView != null)
                out.append(" | expanded: ").append(texts(notification.bigContentView.apply(app, new FrameLayout(app))));
            out.append('\n');
        }
        out.append("widget: ").append(texts(widgetView())).append('\n');
        return out.toString();
    }

    void list(View view, int depth, StringBuilder out) {
        // An invisible view hides its whole subtree from the dump.
        if (!visible(view)) return;
        String line = describe(view);
        if (line != null) {
            for (int i = 0; i < depth; i++) out.append("  ");
            out.append(line).append('\n');
            // Only described views indent their children; views with neither id nor text are left
            // out without adding depth.
            depth++;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) list(group.getChildAt(i), depth, out);
        }
    }

    String describe(View view) {
        String id = idName(view);
        StringBuilder line = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            line.append(" \"").append(((TextView) view).getText().toString().replace("\n", "\\n")).append('"');
        // A view with neither id nor text gives null and is left out of the dump.
        if (id == null && line.length() == 0) return null;
        if (view instanceof EditText && ((EditText) view).getHint() != null)
            line.append(" hint=\"").append(((EditText) view).getHint()).append('"');
        String image = view instanceof ImageView ? drawableName(((ImageView) view).getDrawable()) : drawableName(view.getBackground());
        if (image != null) line.append(view instanceof ImageView ? " src=" : " bg=").append(image);
        if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate())
            line.append(" progress=").append(((ProgressBar) view).getProgress()).append('/').append(((ProgressBar) view).getMax());
        if (view instanceof Checkable && ((Checkable) view).isChecked()) line.append(" checked");
        if (view.isSelected()) line.append(" selected");
        if (!view.isEnabled()) line.append(" disabled");
        if (view.getAlpha() < 1f) line.append(" alpha=").append(view.getAlpha());
        // E.g. a disabled TextView named title showing Hi gives: title TextView "Hi" disabled; a
        // view without an id is shown as -.
        return (id == null ? "-" : id) + " " + view.getClass().getSimpleName() + line;
    }

    String idName(View view) {
        if (view.getId() == View.NO_ID || view.getId() == 0) return null;
        try {
            // Ids that are not in the resources, such as generated ones, make getResourceEntryName
            // throw and give null.
            return app.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    String drawableName(Drawable drawable) {
        if (drawable == null || drawable instanceof ColorDrawable) return null;
        // A drawable not created from a resource has no id above 0 and gets no name.
        int id = shadowOf(drawable).getCreatedFromResId();
        if (id <= 0) return null;
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    String texts(View root) {
        StringBuilder out = new StringBuilder();
        for (View view : all(root)) {
            String id = idName(view);
            String value = view instanceof TextView ? "\"" + ((TextView) view).getText() + "\""
                    : view instanceof ImageView ? drawableName(((ImageView) view).getDrawable()) : null;
            // A TextView or ImageView with an id gives id=value, e.g. widgetPlay=play; an id-less
            // TextView gives its quoted text alone; other views are skipped.
            if (id != null && value != null) out.append(out.length() > 0 ? " " : "").append(id).append('=').append(value);
            else if (id == null && view instanceof TextView) out.append(out.length() > 0 ? " " : "").append(value);
        }
        return out.toString();
    }

    static String describe(Intent intent) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()) && intent.getParcelableExtra(Intent.EXTRA_INTENT) != null)
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        StringBuilder out = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) out.append(' ').append(intent.getData());
        if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) out.append(" text=\"").append(intent.getStringExtra(Intent.EXTRA_TEXT)).append('"');
        if (intent.getStringArrayExtra(Intent.EXTRA_EMAIL) != null) out.append(" to=").append(String.join(",", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        if (intent.getStringExtra(Intent.EXTRA_SUBJECT) != null) out.append(" subject=\"").append(intent.getStringExtra(Intent.EXTRA_SUBJECT)).append('"');
        // E.g. a share gives android.intent.action.SEND text="...", the form j20 checks.
        return out.toString();
    }

    /** A picture of the screen: each visible view's box, colour, text and image name. */
    public void shot(File png) throws IOException {
        View decor = top().getWindow().getDecorView();
        // Each side is at least 1 pixel, so a screen not yet laid out still gives an image.
        BufferedImage image = new BufferedImage(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (View root : roots()) {
            for (View view : all(root)) {
                if (!visible(view)) continue;
                int[] at = new int[2];
                view.getLocationOnScreen(at);
                Drawable background = view.getBackground();
                // Only plain colour backgrounds are painted; a resource drawable is outlined in
                // grey with its name written inside.
                if (background instanceof ColorDrawable) {
                    g.setColor(new Color(((ColorDrawable) background).getColor(), true));
                    g.fillRect(at[0], at[1], view.getWidth(), view.getHeight());
                }
                String image_ = view instanceof ImageView ? drawableName(((ImageView) view).getDrawable()) : drawableName(background);
                if (image_ != null) {
                    g.setColor(Color.GRAY);
                    g.drawRect(at[0], at[1], view.getWidth() - 1, view.getHeight() - 1);
                    g.drawString(image_, at[0] + 2, at[1] + 12);
                }
                if (view instanceof TextView && !(view instanceof EditText && ((TextView) view).getText().length() == 0)) {
                    TextView text = (TextView) view;
                    g.setColor(new Color(text.getCurrentTextColor(), true));
                    // The baseline is set at the view's middle plus 5 pixels, roughly centring one
                    // line of text.
                    g.drawString(text.getText().toString(), at[0] + text.getPaddingLeft(), at[1] + view.getHeight() / 2 + 5);
                } else if (view instanceof EditText) {
                    g.setColor(Color.LIGHT_GRAY);
                    // An empty EditText shows its hint in light grey instead of its text.
                    g.drawString(String.valueOf(((EditText) view).getHint()), at[0] + 4, at[1] + view.getHeight() / 2 + 5);
                }
            }
        }
        g.dispose();
        ImageIO.write(image, "png", png);
    }
}
