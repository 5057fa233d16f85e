/*
 * Declares an empty public class that has no fields or methods.
 */
package com.brivaza.bfsdk.authentication;

public class BFAuthentication {
}
