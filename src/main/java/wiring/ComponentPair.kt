/*
 * Holds two nullable components side by side, with no behaviour.
 */
package wiring

class ComponentPair(val first: Any?, val second: Any?)
