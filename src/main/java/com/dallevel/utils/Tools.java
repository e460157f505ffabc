/*
 * Declares an empty utilities class with no fields or methods.
 */
package com.dallevel.utils;

public class Tools {

}
