/*
 * Declares a FileProvider subclass with no behavior of its own.
 */
package il.co.mimelor.smartglasses

import androidx.core.content.FileProvider

internal class MotherUpdateFileProvider : FileProvider()
