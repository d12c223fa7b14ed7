// Stand-in for the native-code loader: no native library ships, so there is nothing to register.
package npdcc0

object DtcLoader {
    @JvmStatic
    fun registerNativesForClass(index: Int, clazz: Class<*>) {}
}
