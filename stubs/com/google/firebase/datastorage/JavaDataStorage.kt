// Stand-in for the platform SDK's in-memory data storage, which no registry serves under these names.
package com.google.firebase.datastorage

/** An in-memory key-value store. */
class JavaDataStorage {
    @JvmField val values: MutableMap<Any?, Any?> = HashMap()

    companion object {
        @JvmStatic
        fun b(storage: JavaDataStorage, key: Any?): Any? = storage.values[key]
    }
}

/** Holds a storage. */
class a(@JvmField val b: JavaDataStorage)
