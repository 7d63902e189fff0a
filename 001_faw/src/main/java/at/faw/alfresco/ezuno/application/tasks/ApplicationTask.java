/*
 * Base for the application's tasks, each bound to the `BaseApplication` instance obtained at
 * construction. The user may cancel or unblock any task. Both task failures and exceptions thrown
 * while handling published values are passed to the application's `handleException`. `setMessage`
 * shortens status messages to `messageMaxLength`. Published values flow from `process` through
 * `processResults` to the per-value hook `processResult`.
 */
package at.faw.alfresco.ezuno.application.tasks;

import at.faw.alfresco.ezuno.application.BaseApplication;
import at.faw.application.Task;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class ApplicationTask<T, V> extends Task<T, V>
{

    /**
     * The limit `setMessage` uses when shortening messages; it defaults to 60 characters.
     */
    private int messageMaxLength = 60;



    public ApplicationTask()
    {

        super(BaseApplication.getInstance());

        setUserCanCancel(true);
        setUserCanUnblock(true);
    }



    public int getMessageMaxLength()
    {
        return messageMaxLength;
    }



    public void setMessageMaxLength(int messageMaxLength)
    {
        this.messageMaxLength = messageMaxLength;
    }



    @Override
    protected void failed(Throwable cause)
    {
        // Failures are handled in one place by the application, not by each task.
        getApplication().handleException(cause);
    }



    @Override
    public void setMessage(String message)
    {
        // `abbreviateMiddle` keeps the start and end of the message. With the limit 60, a
        // 100-character message becomes its first 29 characters, then "...", then its last 28. A
        // null message, or one of 60 characters or fewer, is kept as it is.
        super.setMessage(StringUtils.abbreviateMiddle(message, "...", getMessageMaxLength()));
    }



    @SafeVarargs
    protected final void publishResults(V... chunks)
    {
        // This method is final, which lets `@SafeVarargs` apply to the generic varargs that are
        // forwarded to `publish`.
        publish(chunks);
    }



    @Override
    protected final void process(List<V> values)
    {
        try
        {
            // The base handling runs before the subclass hooks. Any throwable from either one
            // cancels the task, with interruption, and is passed to the application instead of
            // propagating.
            super.process(values);
            processResults(values);
        }
        catch (Throwable e)
        {
            cancel(true);
            getApplication().handleException(e);
        }
    }



    protected void processResults(List<V> values)
    {
        // A null or empty chunk list is ignored.
        if (CollectionUtils.isNotEmpty(values))
        {
            for (V value : values)
            {
                processResult(value);
            }
        }
    }



    /**
     * Does nothing by default; subclasses override it to handle each published value.
     */
    protected void processResult(V value)
    {

    }

    public void fireInput(boolean input)
    {
        // The old value is always the opposite of the new one, so the fired change never has equal
        // old and new values.
        this.firePropertyChange("input", !input, input);
    }

    @Override
    protected BaseApplication getApplication()
    {
        // The cast holds because the constructor passes the `BaseApplication` instance to the base
        // task.
        return (BaseApplication) super.getApplication();
    }
}
