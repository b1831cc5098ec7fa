/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.opera.max.ui.v6.trafficsell;

class SellPlaceholder {
}
