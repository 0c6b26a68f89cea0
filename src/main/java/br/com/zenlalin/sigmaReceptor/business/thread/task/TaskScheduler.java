/*
 * Starts a new Timer that runs LogFileSizeCheckTask at once and then repeats it at a fixed period.
 */
package br.com.zenlalin.sigmaReceptor.business.thread.task;

import java.util.Timer;

public class TaskScheduler {

    /**
     * 600 * 1000 ms is ten minutes between checks.
     */
    private static final long LOG_FILE_SIZE_CHECK = 600 * 1000;

    public void scheduleTasks() {

        Timer timer = new Timer();

        timer.schedule(new LogFileSizeCheckTask(),
                0,
                LOG_FILE_SIZE_CHECK);
    }
}
