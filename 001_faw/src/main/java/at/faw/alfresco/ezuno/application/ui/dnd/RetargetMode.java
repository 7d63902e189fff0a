package at.faw.alfresco.ezuno.application.ui.dnd;

/**
 * Specifies the retarget mode of a transfer.
 * {@link RetargetMode#COPY} indicates that elements are copied from one
 * container to the other. {@link RetargetMode#MOVE} indicates
 * that elements are moved from one container to the other.
 *
 */
public enum RetargetMode {

	/**
	 * {@link RetargetMode#COPY} indicates that elements are copied from one
	 * container to the other.
	 */
	COPY,
	/**
	 * {@link RetargetMode#MOVE} indicates that elements are moved from one
	 * container to the other.
	 */
	MOVE

}
