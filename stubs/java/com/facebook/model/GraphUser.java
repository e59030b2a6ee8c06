// Stand-in for the Facebook Android SDK 3.x GraphUser (a friend in a friends list).
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getName();
}
