package observable

import androidx.lifecycle.G_2

import core.StateValue

class LiveDataObservable {
    val liveData = G_2<StateValue>()
}
