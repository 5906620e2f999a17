/*
 * Wraps an immutable array value and gives a mutable-looking API. It is built either empty or by
 * decoding a string with a shared decoder. Each add rebuilds the whole array, and getObject turns
 * each element back into a JsonObjectWrapper by re-parsing the element's text.
 */
package app.json;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.Unit;

import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonArrayBuilder;
import kotlinx.serialization.json.JsonBuilder;
import kotlinx.serialization.json.JsonKt;

import kotlin.collections.CollectionsKt;

public final class JsonArrayWrapper {
    public static final Companion Companion = new Companion(null);
    /**
     * One decoder, configured once by configureJson, is shared by every instance.
     */
    private static final Json json = JsonKt.Json(Json.Default, (Function1<JsonBuilder, Unit>) builder -> configureJson(builder));
    private JsonArray array;

    public JsonArrayWrapper() {
        this.array = new JsonArray(CollectionsKt.emptyList());
    }

    public JsonArrayWrapper(String source) {
        // Calling this() assigns an empty array before parsing. If decoding throws, the
        // constructor throws and no object is returned.
        this();
        // serializers module lookup done before decoding
        json.getSerializersModule();
        this.array = (JsonArray)json.decodeFromString((DeserializationStrategy)JsonArray.Companion.serializer(), source);
    }

    private static final Unit configureJson(JsonBuilder $this$Json) {
        $this$Json.setIgnoreUnknownKeys(true);
        return Unit.INSTANCE;
    }

    public final void add(JsonObjectWrapper value) {
        JsonArrayBuilder builder = new JsonArrayBuilder();
        // The existing elements are copied into a fresh builder and the new one goes last, so the
        // size grows by one. A JsonObjectWrapper changed after this call is not reflected here,
        // because its put methods replace its map instead of changing it.
        JsonArrayUtilsKt.addAll(builder, this.array);
        builder.add(value.getMap());
        this.array = builder.build();
    }

    public final JsonObjectWrapper getObject(int index) {
        // The element's text is parsed again, so an element that is not an object makes the
        // JsonObjectWrapper constructor throw.
        String element = this.array.get(index).toString();
        return new JsonObjectWrapper(element);
    }

    public final int getSize() {
        return this.array.size();
    }

    @Override
    public String toString() {
        return this.array.toString();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
