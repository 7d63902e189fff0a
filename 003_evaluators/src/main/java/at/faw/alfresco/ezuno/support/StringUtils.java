package at.faw.alfresco.ezuno.support;

/**
 * String helpers of the evaluators, with the meaning of commons-lang3's StringUtils, to which it hands on.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
