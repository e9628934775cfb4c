package info.jonclark.util;

/**
 * Turns one block of text into another; used by StringUtils.replaceBetweenMatching.
 */
public interface Transducer {

	/**
	 * @return the replacement text, or null to make the whole replacement null
	 */
	public String transform(String in) throws TransformException;
}
