/*
 * Provides one shared value style for commons-lang ToStringBuilder that omits class name and
 * identity hash, so a two-field object prints like "[a=1,b=2]"; deserialization resolves back to
 * that shared instance.
 */
package at.faw.alfresco.ezuno.common.support;

public class ToStringStyle extends
		org.apache.commons.lang3.builder.ToStringStyle {

	/** serial version */
	private static final long serialVersionUID = 1L;

	/** value based style */
	public static final ToStringStyle VALUE_STYLE = new ValueToStringStyle();

	private final static class ValueToStringStyle extends ToStringStyle {

		/** serial version */
		private static final long serialVersionUID = 1L;

		ValueToStringStyle() {
			super();
			setUseClassName(false);
			setUseIdentityHashCode(false);
			setUseFieldNames(true);
			setContentStart("[");
			setContentEnd("]");
			setFieldSeparator(",");
		}

		/**
		 * ensure singleton after serialization/deserialization
		 */
		private Object readResolve() {
			// Replaces any deserialized copy with the VALUE_STYLE constant, so only one instance
			// of this style exists at runtime.
			return VALUE_STYLE;
		}

	}
}
