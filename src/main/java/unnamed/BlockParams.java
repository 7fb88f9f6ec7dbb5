package unnamed;

/**
 * The parameters that a BlockTransform is built with.
 */
public class BlockParams {
}
