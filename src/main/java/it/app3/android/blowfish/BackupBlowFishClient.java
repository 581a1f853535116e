/*
 * Declares an empty public class with no fields or methods.
 */
package it.app3.android.blowfish;

public class BackupBlowFishClient {
}
