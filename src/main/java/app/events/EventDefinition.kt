/*
 * Marker type whose instances serve as map keys naming an event and its value type T.
 */
package app.events

open class EventDefinition<T>
