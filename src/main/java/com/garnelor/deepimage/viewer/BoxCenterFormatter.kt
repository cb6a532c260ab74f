/*
 * Turns a box-center float into the two-decimal text shown for it.
 */
package com.garnelor.deepimage.viewer

object BoxCenterFormatter : (Float) -> CharSequence {
    /**
     * Two decimals in the default locale, so 3.14159f gives "3.14" or "3,14".
     */
    override fun invoke(value: Float): CharSequence = "%.2f".format(value)
}
