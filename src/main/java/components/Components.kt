/*
 * Holds plain service-wiring types: ServiceGraph bundles four DataSources, two registries and a
 * Coordinator, and Coordinator.shutdown only sets its stopped flag.
 */
package components

import sources.DataSource

class ServiceConfig

class ServiceRegistry

class Coordinator {
    var stopped = false

    fun shutdown() {
        stopped = true
    }
}

class CompositeService(val config: ServiceConfig, val coordinator: Coordinator)

class ServiceGraph(
    val first: DataSource,
    val second: DataSource,
    val third: DataSource,
    val fourth: DataSource,
    val registry: ServiceRegistry,
    val secondRegistry: ServiceRegistry,
    val coordinator: Coordinator
)
