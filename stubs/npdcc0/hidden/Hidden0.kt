// Stand-in for the native-code loader's class initialiser: no native library ships, nothing to run.
package npdcc0.hidden

object Hidden0 {
    @JvmStatic
    fun special_clinit_0_440(clazz: Class<*>) {}
}
