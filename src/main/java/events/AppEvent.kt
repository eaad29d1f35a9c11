/*
 * Declares an empty event class with no fields or behaviour.
 */
package events

class AppEvent
