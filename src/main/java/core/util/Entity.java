package core.util;

/**
 * Base of Record; it has no members of its own.
 */
public abstract class Entity {
}
