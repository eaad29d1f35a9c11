// Stand-in for the transport runtime's upload job service, whose served build finishes its jobs in its own
// code and never through TaskRunner; it does no upload and finishes each job through TaskRunner.
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobParameters
import android.app.job.JobService

import app.tasks.TaskRunner

class JobInfoSchedulerService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        TaskRunner(27, this, params).run()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = false
}
