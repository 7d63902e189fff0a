/*
 * Holds the four values of one workflow step (an action string, a name, a target identity and a
 * move flag), all set through the constructor and changeable afterwards through plain setters.
 */
package at.faw.alfresco.ezuno.model.remote;

public class SimpleWorkflowStep {
    private String action;
    private String name;
    private Identity targetId;
    private boolean move;

    /**
     * No argument is checked, so a null action, name or target is stored as given.
     */
    public SimpleWorkflowStep(String action, String name, Identity targetId, boolean move) {
        setAction(action);
        setName(name);
        setTargetId(targetId);
        setMove(move);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Identity getTargetId() {
        return targetId;
    }

    public void setTargetId(Identity targetId) {
        this.targetId = targetId;
    }

    public boolean isMove() {
        return move;
    }

    public void setMove(boolean move) {
        this.move = move;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
