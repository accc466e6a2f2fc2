// Stand-in for Firebase instance id: the result of FirebaseInstanceId.getInstanceId(), holding
// this app instance's push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
