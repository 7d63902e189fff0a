/*
 * A task that is also a progress monitor. It turns the byte counts reported during a transfer into
 * a progress fraction of the total held by the current `FileMetrics`. `setMetrics` must be called
 * before `next` counts anything, and it resets the byte counter. Published values are `Runnable`s,
 * run in order when results are processed.
 */
package at.faw.alfresco.ezuno.application.tasks;

import at.faw.alfresco.ezuno.application.actions.ProgressMonitor;
import at.faw.alfresco.ezuno.common.support.FileMetrics;

import java.util.List;

public abstract class FileMetricsProgressTask<T> extends ApplicationTask<T, Runnable>implements ProgressMonitor
{

    private FileMetrics metrics;
    /**
     * Running sum of the bytes reported since the last `setMetrics` call.
     */
    private long        processedBytes = 0;



    protected void setMetrics(FileMetrics metrics)
    {
        this.metrics = metrics;
        // The reset makes each new set of metrics start again from zero.
        this.processedBytes = 0;
    }



    protected FileMetrics getMetrics()
    {
        return metrics;
    }



    @Override
    public final FileMetricsProgressTask<T> next(long bytes)
    {
        // Without metrics, reported bytes are not counted at all.
        if (metrics == null)
        {
            return this;
        }
        long totalBytes = metrics.getByteCount();
        // A zero total would divide by zero. Zero bytes leave the progress unchanged.
        if ((totalBytes == 0) || (bytes == 0))
        {
            return this;
        }
        this.processedBytes += bytes;
        // With a total of 1000, calls reporting 250 and then 500 bytes give 0.25 and then 0.75.
        float percentage = (float) processedBytes / totalBytes;
        // If the count passes the total, for example 1200 of 1000 giving 1.2, the progress stays
        // at its last value while the counter keeps growing.
        if ((percentage < 0) || (percentage > 1))
        {
            return this;
        }
        setProgress(percentage);
        return this;
    }



    @Override
    public FileMetricsProgressTask<T> total(long bytes)
    {
        // The total given here is ignored; only the metrics define the total.
        return this;
    }



    @Override
    public FileMetricsProgressTask<T> message(String message)
    {
        setMessage(message);
        return this;
    }

    @Override
    protected final void processResults(List<Runnable> runnables)
    {
        super.processResults(runnables);
        // Runs after the base per-value hook, in publish order.
        for (Runnable runnable : runnables)
        {
            runnable.run();
        }

    }



    @Override
    public FileMetricsProgressTask<T> complete()
    {
        return this;
    }
}
