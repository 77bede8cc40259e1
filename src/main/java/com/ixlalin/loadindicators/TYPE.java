/*
 * Declares two enum constants, TRIANGLE and KITE, with no fields or methods.
 */
package com.ixlalin.loadindicators;

public enum TYPE{
    TRIANGLE, KITE;
}
