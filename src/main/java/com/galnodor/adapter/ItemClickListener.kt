/*
 * Callback through which a list adapter reports the item a user tapped.
 */
package com.galnodor.adapter

interface ItemClickListener<T> {
    fun onItemClick(item: T)
}
