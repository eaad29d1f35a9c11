/*
 * Exposes a MutableLiveData that carries StateValue results or errors to its observers.
 */
package observable

import androidx.lifecycle.MutableLiveData

import core.StateValue

class LiveDataObservable {
    val liveData = MutableLiveData<StateValue>()
}
