/*
 * Turns a box half-extent float into its two-decimal display text.
 */
package com.garnelor.deepimage.viewer

object BoxHalfExtentFormatter : (Float) -> CharSequence {
    /**
     * Two decimals in the default locale, so 0.5f gives "0.50" or "0,50".
     */
    override fun invoke(value: Float): CharSequence = "%.2f".format(value)
}
