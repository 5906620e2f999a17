package com.lantavia.karma.http.response

import cloudmodel.CloudError
import com.google.gson.JsonElement

/**
 * The telemetry server's reply as EventsRepo reads it: data on success (the events the server
 * lists back and a paging token), payload when the server answered with an error.
 */
class KarmaResponse {
    var payload: CloudError? = null
    var data: Data? = null

    /** The reply's result: {"token": ..., "events": {"events": [{"attributes": {...}}]}}. */
    class Body(val token: String?, val events: JsonElement?)

    class Data {
        var nextToken: String? = null
        var eventList: EventList? = null

        class EventList {
            var events: List<Item>? = null

            class Item {
                var attributes: Map<String, Any>? = null
            }
        }
    }
}
