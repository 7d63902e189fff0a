package at.faw.alfresco.ezuno.common.transformer;

import at.faw.alfresco.ezuno.application.exceptions.TransformationException;

/**
 * Generic transformer capable of transforming an input object to an output
 * object (i.e. text extractor)
 * 
 * @param <I>
 *            Input type
 * @param <O>
 *            Output type
 * @param <S>
 *            Settings type
 */
public interface Transformer<I, O, S> {

	/**
	 * Checks whether this transformer is enabled. This doesn't take the
	 * parameters and input objects into account.
	 * 
	 * @return true if and only if this transformer can be used, i.e. it has
	 *         been configured correctly.
	 */
	public boolean isEnabled();

	/**
	 * Checks whether the provided input is transformable using the provided
	 * parameters.
	 * 
	 * @param input
	 *            input object to transform
	 * @param settings
	 *            settings for the transformation
	 * @return true if and only if the input object can be transformed with the
	 *         given settings.
	 */
	public boolean isTransformable(I input, S settings);

	/**
	 * Transforms the provided input using the provided settings
	 * 
	 * @param input
	 *            input to transform
	 * @param settings
	 *            settings for this transformation
	 * @return transformation result
	 * @throws TransformationException
	 *             if transformation fails for some reason.
	 */
	public O transform(I input, S settings) throws TransformationException;

}
