/*
 * An abstract subclass of Entity that adds no members of its own.
 */
package core.util;

public abstract class Record extends Entity {


}
