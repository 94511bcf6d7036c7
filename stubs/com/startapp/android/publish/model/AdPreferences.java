// Stand-in for the StartApp SDK's AdPreferences: mcstarapp only creates one.
package com.startapp.android.publish.model;

public class AdPreferences {
}
