/*
 * Marker interface that extends ProtobufList without adding any members.
 */
package measurement;

import com.google.protobuf.Internal.ProtobufList;

public interface ReadableList extends ProtobufList {
}
