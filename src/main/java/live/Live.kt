package live

import androidx.lifecycle.E_2
import androidx.lifecycle.F_2

/** Live data fed by the [sources] added to it. */
class MergedLiveData : E_2<Any?>() {
    val sources = HashMap<E_2<*>, F_2<*>>()
}

/** Sets [target]'s value. */
class SourceCallback(private val target: E_2<Any?>, val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        target.value = value
    }
}
