package unnamed;

/**
 * One round of a block transform over the state that the implementation was built on.
 */
public interface BlockTransform {
	void transform(byte[] input, byte[] output);
}
