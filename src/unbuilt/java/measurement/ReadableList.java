package measurement;

public interface ReadableList extends ProtoList {
}
