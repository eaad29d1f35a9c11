package results

/** Takes a method's result; the caller hands it in. */
interface MethodResult {
    fun success(result: Any?)
}

class ResultHolder(val result: MethodResult)
