// Stand-in for the transport runtime's upload job service, which no registry serves under these names;
// it does no upload and finishes each job through TaskRunner.
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobParameters
import android.app.job.JobService

import app.tasks.TaskRunner

class JobInfoSchedulerService : JobService() {
    companion object {
        @JvmField var a_2 = 0
    }

    override fun onStartJob(params: JobParameters): Boolean {
        TaskRunner(27, this, params).run()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = false
}
