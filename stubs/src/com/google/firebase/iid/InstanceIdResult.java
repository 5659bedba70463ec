/*
 * Stand-in for Firebase's instance id result: the push token.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
