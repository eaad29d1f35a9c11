package reflection

import java.lang.reflect.Constructor

object ReflectionUtils {
    /** The constructor as its class name and parameter types. */
    @JvmStatic
    fun describe(constructor: Constructor<*>): String =
        constructor.declaringClass.name + constructor.parameterTypes.joinToString(", ", "(", ")") { it.simpleName }
}
