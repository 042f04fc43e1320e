package be.allavik.rainwidget_lib.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.WebApiStandIn;

/**
 * The host's part, for the start and the widget tests: the launcher that adds a widget, draws it
 * and taps it, and the job scheduler that runs the work the app enqueues (through the service's
 * job engine, as the system does). The stand-in web APIs answer on 127.0.0.1 while the host lives.
 * Needs @Config(shadows = WorkRecordingJobScheduler.class) and native graphics.
 */
public class WidgetHost {
    /** A phone of 360 x 640 dp at xhdpi: a 720 x 1280 px display. */
    public static final String DEVICE = "w360dp-h640dp-xhdpi";
    private static final int WALLPAPER = Color.rgb(84, 110, 122);

    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final WebApiStandIn webApis = new WebApiStandIn();
    private volatile Throwable workFailure;

    public WidgetHost() throws Exception {
        System.setProperty("be.allavik.connection.baseUrl", webApis.start());
        // JobIntentService keeps its enqueuers in a static map, holding an earlier test's scheduler
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        synchronized (WorkRecordingJobScheduler.pendingWork) {
            WorkRecordingJobScheduler.pendingWork.clear();
        }
        // Robolectric hands a broadcast to every receiver whose filter takes its action, even when
        // the intent names one; the system hands it to the named one only. The widget providers
        // are registered again without a filter, so that they get broadcasts by name alone.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof AppWidgetProvider) {
                app.unregisterReceiver(wrapper.broadcastReceiver);
                app.registerReceiver(wrapper.broadcastReceiver, new IntentFilter(), Context.RECEIVER_EXPORTED);
            }
        }
    }

    public String webApisUrl() {
        return System.getProperty("be.allavik.connection.baseUrl");
    }

    /** The web APIs go down; the app keeps its address, so its requests are refused. */
    public void stopWebApis() {
        webApis.stop();
    }

    public void stop() {
        webApis.stop();
        System.clearProperty("be.allavik.connection.baseUrl");
    }

    /**
     * Adds a widget as a launcher does: its initial layout from the provider's appwidget-provider
     * XML, then the provider's onUpdate. Returns the widget id; the update work is only enqueued.
     */
    public int addWidget(Class<? extends AppWidgetProvider> provider) throws Exception {
        int initialLayout = providerInfo(provider).getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        return widgets.createWidget(provider, initialLayout);
    }

    /** The provider's appwidget-provider XML, at its root element. */
    public static XmlResourceParser providerInfo(Class<? extends AppWidgetProvider> provider) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int info = app.getPackageManager().getReceiverInfo(new ComponentName(app, provider), PackageManager.GET_META_DATA)
                .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        XmlResourceParser parser = app.getResources().getXml(info);
        while (parser.next() != XmlResourceParser.START_TAG) {
        }
        return parser;
    }

    /** The app's settings, as its settings screens store them. */
    public SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The periodic update of one widget: its provider's onUpdate, then the work it enqueues. */
    public void update(int widgetId) throws Exception {
        widgets.getAppWidgetProviderFor(widgetId).onUpdate(app, AppWidgetManager.getInstance(app), new int[] {widgetId});
        runEnqueuedWork();
    }

    /** The number of enqueued work items not yet run. */
    public int pendingWork() {
        synchronized (WorkRecordingJobScheduler.pendingWork) {
            return WorkRecordingJobScheduler.pendingWork.size();
        }
    }

    /** Delivers pending broadcasts, then runs every enqueued work item until none is left. */
    public void runEnqueuedWork() throws Exception {
        while (true) {
            ShadowLooper.idleMainLooper();
            Object[] next;
            synchronized (WorkRecordingJobScheduler.pendingWork) {
                if (WorkRecordingJobScheduler.pendingWork.isEmpty()) {
                    return;
                }
                next = WorkRecordingJobScheduler.pendingWork.remove(0);
            }
            runJob((JobInfo) next[0], (JobWorkItem) next[1]);
        }
    }

    /** Starts the job on its service's job engine, which runs the work on a worker thread. */
    private void runJob(JobInfo job, JobWorkItem work) throws Exception {
        final ConcurrentLinkedQueue<JobWorkItem> queue = new ConcurrentLinkedQueue<>();
        queue.add(work);
        final AtomicBoolean done = new AtomicBoolean();
        IJobCallback.Stub callback = new IJobCallback.Stub() {
            // asked again only once the work before has been handled
            @Override public JobWorkItem dequeueWork(int jobId) { JobWorkItem item = queue.poll(); done.set(item == null); return item; }
            @Override public boolean completeWork(int jobId, int workId) { return true; }
            @Override public void jobFinished(int jobId, boolean reschedule) { }
            @Override public void acknowledgeStartMessage(int jobId, boolean ongoing) { }
            @Override public void acknowledgeStopMessage(int jobId, boolean reschedule) { }
            @Override public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long transferredBytes) { }
            @Override public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long transferredBytes) { }
            @Override public void updateEstimatedNetworkBytes(int jobId, JobWorkItem item, long downloadBytes, long uploadBytes) { }
            @Override public void updateTransferredNetworkBytes(int jobId, JobWorkItem item, long transferredDownloadBytes, long transferredUploadBytes) { }
            @Override public void setNotification(int jobId, int notificationId, android.app.Notification notification, int jobEndNotificationPolicy) { }
        };
        JobParameters params = new JobParameters(callback, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        Class<? extends Service> serviceClass = Class.forName(job.getService().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass).create();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> workFailure = failure);
        try {
            IJobService.Stub.asInterface(controller.get().onBind(new Intent())).startJob(params);
            for (int waited = 0; !done.get(); waited++) {
                if (workFailure != null) {
                    throw new AssertionError("the work of " + serviceClass.getSimpleName() + " failed", workFailure);
                }
                if (waited > 60_000) {
                    throw new AssertionError("the work of " + serviceClass.getSimpleName() + " did not end");
                }
                ShadowLooper.idleMainLooper();
                Thread.sleep(5);
            }
            ShadowLooper.idleMainLooper();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        controller.destroy();
    }

    /** The widget as the home screen shows it, on a plain wallpaper, the display's width wide. */
    public Bitmap draw(int widgetId) {
        View view = widgets.getViewFor(widgetId);
        int width = app.getResources().getDisplayMetrics().widthPixels;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int viewWidth = params != null && params.width > 0 ? params.width : width;
        view.measure(View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(WALLPAPER);
        canvas.translate((width - viewWidth) / 2f, 0);
        view.draw(canvas);
        return bitmap;
    }

    /** Writes the widget's picture to target/&lt;folder&gt;/&lt;name&gt;.png and returns the file. */
    public File writePng(int widgetId, String folder, String name) throws Exception {
        File file = new File("target/" + folder, name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            draw(widgetId).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The texts the widget shows, in layout order (visible, non-empty text views). */
    public List<String> texts(int widgetId) {
        List<String> texts = new ArrayList<>();
        collectTexts(widgets.getViewFor(widgetId), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public View view(int widgetId, int viewId) {
        return widgets.getViewFor(widgetId).findViewById(viewId);
    }

    /** A tap on a view of the widget: its click PendingIntent is sent and the broadcast delivered. */
    public void tap(int widgetId, int viewId) {
        view(widgetId, viewId).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The activity the last tap started, or null. */
    public Intent startedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }
}
