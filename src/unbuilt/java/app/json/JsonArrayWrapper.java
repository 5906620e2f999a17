/*
 * Wraps an immutable array value and gives a mutable-looking API. It is built either empty or by
 * decoding a string with a shared decoder. Each add rebuilds the whole array, and getObject turns
 * each element back into a JsonObjectWrapper by re-parsing the element's text.
 */
package app.json;

import am.l_2;

import bm.k_2;

import kl.k0_2;

import kn.b_2;
import kn.c_2;
import kn.d_2;
import kn.f_2;
import kn.w_2;

import ll.q_2;

public final class JsonArrayWrapper {
    public static final Companion Companion = new Companion(null);
    /**
     * One decoder, configured once by configureJson, is shared by every instance.
     */
    private static final b_2 json = w_2.b(null, (l_2<f_2, k0_2>) builder -> configureJson(builder), 1, null);
    private c_2 array;

    public JsonArrayWrapper() {
        this.array = new c_2(q_2.m());
    }

    public JsonArrayWrapper(String source) {
        // Calling this() assigns an empty array before parsing. If decoding throws, the
        // constructor throws and no object is returned.
        this();
        // serializers module lookup done before decoding
        json.d();
        this.array = (c_2)json.a((fn.a_2)c_2.Companion.serializer(), source);
    }

    private static final k0_2 configureJson(f_2 $this$Json) {
        $this$Json.c(true);
        return k0_2.a;
    }

    public final void add(JsonObjectWrapper value) {
        d_2 builder = new d_2();
        // The existing elements are copied into a fresh builder and the new one goes last, so the
        // size grows by one. A JsonObjectWrapper changed after this call is not reflected here,
        // because its put methods replace its map instead of changing it.
        JsonArrayUtilsKt.addAll(builder, this.array);
        builder.a(value.getMap());
        this.array = builder.b();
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

        public Companion(k_2 marker) {
            this();
        }
    }
}
