/*
 * Declares reset, configuration and channel access, and a text description that implementations
 * supply.
 */
package app.core;

import app.model.Channel;

public interface Gateway {
    void reset();

    BmsContentBinding getConfig();

    Channel getChannel();

    String describe();

}
