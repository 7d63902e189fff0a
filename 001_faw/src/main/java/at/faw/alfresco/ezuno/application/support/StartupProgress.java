package at.faw.alfresco.ezuno.application.support;

/**
 * Utility class used to indicate the progress of long-running task during
 * startup.
 *
 */
public interface StartupProgress
{
    public void setTotalWork(final int totalWork);

    /**
     * Implementations divide by this value, so keep it positive.
     */
    public int getTotalWork();

    /**
     * work is the absolute amount done so far, compared against getTotalWork, not an increment.
     */
    public void worked(final int work);

    /**
     * @param work
     * the work.
     * @param message
     * the message.
     */
    public void worked(final int work, final String message);

    /**
     * Invoked when the undeelying work is done.
     */
    public void finished();
}
