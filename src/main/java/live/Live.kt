package live

import androidx.lifecycle.F_2
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/** Live data fed by the [sources] added to it. */
class MergedLiveData : MutableLiveData<Any?>() {
    val sources = HashMap<LiveData<*>, F_2<*>>()
}

/** Sets [target]'s value. */
class SourceCallback(private val target: MutableLiveData<Any?>, val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        target.value = value
    }
}
