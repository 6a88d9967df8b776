/*
 * Returns a new array one slot longer, with the given element placed last.
 */
package app.array

import java.util.Arrays

fun <T> append(array:Array<T>,o:T):Array<T>{
    val length=array.size
    val copyOf = Arrays.copyOf(array, length + 1)
    copyOf[length]=o
    return copyOf
}
