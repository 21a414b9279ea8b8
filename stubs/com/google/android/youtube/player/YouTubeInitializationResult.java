// Stand-in for the YouTube Android Player API's failure reasons (YouTubeAndroidPlayerApi), which no
// registry here serves. The stand-in player always initialises, so there is none.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
