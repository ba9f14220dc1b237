/*
 * Stand-in for the Cordova 3.x API (org.apache.cordova): what a Cordova activity offers its web
 * view and plugins. The driver calls none of its members.
 */
package org.apache.cordova;

public interface CordovaInterface {
}
