/*
 * Declares an empty abstract class with no members, so it can be subclassed but never instantiated
 * directly.
 */
package kotlinx.coroutines

public abstract class `Job$DefaultImpls`
