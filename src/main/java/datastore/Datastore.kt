/*
 * Defines state types that carry a version number. UninitializedState is one shared instance fixed
 * at version 0. DataFetcher looks data up by a FetchKey name.
 */
package datastore

interface DataFetcher {
    fun fetchData(key: FetchKey): Any?
}

data class FetchKey(val name: String)

open class State(val version: Int)

class DataState(version: Int) : State(version)

class FinalState(version: Int) : State(version)

class ReadErrorState(version: Int) : State(version)

class UninitializedState private constructor() : State(0) {
    companion object {
        @JvmField val INSTANCE = UninitializedState()
    }
}
