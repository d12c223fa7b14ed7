/*
 * Declares an empty ServerAdapter class with no constructor parameters or members.
 */
package adapters

class ServerAdapter
