/*
 * Defines Loader types: OptionsLoader wraps LoaderOptions, and LoaderFactory builds a Loader from
 * a LoaderRegistry.
 */
package loading

interface Loader

class LoaderRegistry

class LoaderOptions(val kind: Int)

class OptionsLoader(val options: LoaderOptions, val kind: Int) : Loader

interface LoaderFactory {
    fun createSession(config: LoaderRegistry): Loader
}
