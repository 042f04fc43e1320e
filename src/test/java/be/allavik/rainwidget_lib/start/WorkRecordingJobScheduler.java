package be.allavik.rainwidget_lib.start;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * The job scheduler of the host: Robolectric's own records the job of an enqueueWork call but drops
 * its work item; this one keeps both, so that WidgetHost can run the work as the system does.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class WorkRecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /** Enqueued work not yet run: pairs of JobInfo and JobWorkItem, in order. */
    static final List<Object[]> pendingWork = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (pendingWork) {
            pendingWork.add(new Object[] {job, work});
        }
        return super.enqueue(job, work);
    }
}
