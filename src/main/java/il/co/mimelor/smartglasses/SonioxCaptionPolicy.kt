/*
 * Compares only the primary subtag case-insensitively, so "en-US" matches "en".
 */
package il.co.mimelor.smartglasses

internal fun sameCaptionLanguage(language: String, target: String) =
    language.substringBefore('-').equals(target, ignoreCase = true)
