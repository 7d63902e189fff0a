/*
 * Application exception for settings problems, with the usual combinations of message and cause in
 * its constructors.
 */
package at.faw.alfresco.ezuno.application.config;

import at.faw.alfresco.ezuno.application.exceptions.ApplicationException;

public class InvalidSettingException extends ApplicationException
{
    private static final long serialVersionUID = 1L;

    /**
     * Leaves both the message and the cause unset.
     */
    public InvalidSettingException()
    {
        // nothing to do
    }

    public InvalidSettingException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public InvalidSettingException(String message)
    {
        super(message);
    }

    public InvalidSettingException(Throwable cause)
    {
        super(cause);
    }

}
