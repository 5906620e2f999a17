/*
 * Raw Iterator subtype returned by conversions; it declares no members of its own.
 */
package convert;

import java.util.Iterator;

public interface ResultIterator extends Iterator
{


}
