/*
 * Declares NativeAdBinding as an empty class with no members.
 */
package databinding

class NativeAdBinding
