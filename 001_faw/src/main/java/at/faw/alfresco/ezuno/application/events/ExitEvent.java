/*
 * Requests that the application exit; the flag tells handlers whether the exit must be confirmed
 * first.
 */
package at.faw.alfresco.ezuno.application.events;

public class ExitEvent extends ActionApplicationEvent {
    private static final long serialVersionUID = 1L;

    private boolean           confirmExit;

    /**
     * Leaves confirmExit false, so this constructor requests an exit without confirmation.
     */
    public ExitEvent(EventSource source) {
        super(source);
    }

    public ExitEvent(EventSource source, boolean confirmExit) {
        super(source);
        setConfirmExit(confirmExit);
    }

    public boolean isConfirmExit() {
        return confirmExit;
    }

    /**
     * @param confirmExit
     *            {@code true} if the exit has to be confirmed
     */
    public void setConfirmExit(boolean confirmExit) {
        this.confirmExit = confirmExit;
    }
}
