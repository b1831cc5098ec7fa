/*
 * Declares an empty class with no fields or methods.
 */
package com.opera.max.web;

public class ConnectivityEvent {

}
