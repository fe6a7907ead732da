/*
 * Declares an empty helper class with no fields or methods.
 */
package com.fentenex.moovz.utility;

public class BottomNavigationViewHelper {

}
