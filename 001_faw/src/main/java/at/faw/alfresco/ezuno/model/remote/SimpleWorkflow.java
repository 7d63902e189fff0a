package at.faw.alfresco.ezuno.model.remote;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Alfresco simple workflow support.
 * 
 */
public class SimpleWorkflow {
	/**
	 * Gets a reject step if the passed reference contains one.
	 * 
	 * @param reference Target reference.
	 * 
	 * @return step if simpleworkflow aspect is attached.
	 */
	public static SimpleWorkflowStep getRejectStep(ElementReference reference) {
		// A step needs both the aspect and a step name; the reference must not be null. A missing
		// move flag means no move.
		if (reference.hasAspect("P:app:simpleworkflow")) {
			String step = (String) reference.getProperty("app:rejectStep");
			if (step != null) {
				String targetNodeRef = (String) reference.getProperty("app:rejectFolder");
				Boolean move = (Boolean) reference.getProperty("app:rejectMove");
				Identity targetId = Identity.create(targetNodeRef);

				// The action id tells reject steps apart from accept steps.
				return new SimpleWorkflowStep("reject-simpleworkflow", step, targetId, BooleanUtils.isTrue(move));
			}
		}

		return null;
	}

	/**
	 * Gets an approve step if the passed reference contains one.
	 * 
	 * @param reference Target reference.
	 * 
	 * @return step if simpleworkflow aspect is attached.
	 */
	public static SimpleWorkflowStep getAcceptStep(ElementReference reference) {
		// Same rules as getRejectStep, applied to the approve properties.
		if (reference.hasAspect("P:app:simpleworkflow")) {
			String step = (String) reference.getProperty("app:approveStep");
			if (step != null) {
				String targetNodeRef = (String) reference.getProperty("app:approveFolder");
				Boolean move = (Boolean) reference.getProperty("app:approveMove");
				Identity targetId = Identity.create(targetNodeRef);

				// The target folder id comes from app:approveFolder, as read above.
				return new SimpleWorkflowStep("accept-simpleworkflow", step, targetId,
						BooleanUtils.isTrue(move));
			}
		}

		return null;
	}
}
