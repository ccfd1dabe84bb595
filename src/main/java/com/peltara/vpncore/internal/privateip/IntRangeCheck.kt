/*
 * Predicate for removeAll that matches integers from lowerBound to upperBound, both ends included.
 */
package com.peltara.vpncore.internal.privateip

internal class IntRangeCheck(private val lowerBound: Int, private val upperBound : Int): (Int) -> Boolean {
    override fun invoke(p1: Int): Boolean {
        return if (p1 in lowerBound..upperBound) true else false
    }
}
