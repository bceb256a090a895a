/*
 * Runs MotherProfiles.syncForJob as a persisted periodic job that needs any network. schedule does
 * nothing while the job is pending, so repeated calls keep the existing period. The sync callback
 * hops to the main thread and finishes the job only if those same params are still active. A
 * failed sync asks for a retry. onStopJob cancels the running task and returns true, so the system
 * reschedules it. This identity check keeps a late callback from finishing a job that was already
 * stopped.
 */
package il.co.mimelor.smartglasses

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import java.util.concurrent.Future

class MotherProfileJob : JobService() {
    private var active: JobParameters? = null
    private var task: Future<*>? = null
    companion object {
        const val JOB_ID = 0x1E26
        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
            if (scheduler.getPendingJob(JOB_ID) != null) return
            scheduler.schedule(JobInfo.Builder(JOB_ID,
                ComponentName(context, MotherProfileJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(JobInfo.getMinPeriodMillis()).setPersisted(true).build())
        }
    }
    override fun onStartJob(params: JobParameters): Boolean {
        active = params
        task = MotherProfiles.syncForJob(applicationContext) { synced ->
            mainExecutor.execute {
                if (active === params) {
                    active = null
                    task = null
                    jobFinished(params, !synced)
                }
            }
        }
        return true
    }
    override fun onStopJob(params: JobParameters): Boolean {
        if (active === params) {
            active = null
            task?.cancel(true)
            task = null
        }
        return true
    }
}
