/*
 * Declares an empty marker interface with no members to implement.
 */
package deferred

interface LazyValue
