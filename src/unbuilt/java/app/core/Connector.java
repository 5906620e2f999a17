/*
 * An Endpoint that keeps the given settings and, on construction, builds a Delegate from the
 * context and those same settings.
 */
package app.core;

import app.model.Settings2;
import app.support.Context2;
import app.support.Delegate;

public class Connector implements Endpoint {
    protected Settings2 source;
    protected Delegate delegate;

    public Connector(Settings2 source, Context2 context) {
        this.source = source;
        this.delegate = new Delegate(context, source);
    }


}
