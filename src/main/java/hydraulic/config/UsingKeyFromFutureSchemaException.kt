/*
 * Error for a key that needs a newer schema version than declared.
 */
package hydraulic.config

class UsingKeyFromFutureSchemaException(val newKey: String, val addedInVersion: Int) :
    Exception("The key $newKey needs schema version $addedInVersion or above.")
