// Stand-in for the Facebook SDK 3.x AccessTokenSource (com.facebook): only named, as a parameter type.
package com.facebook;

public enum AccessTokenSource {
}
