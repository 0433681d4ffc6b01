/*
 * Stand-in for firebase-jobdispatcher's JobParameters (com.firebase:firebase-jobdispatcher, not to be
 * had here). What it really is here: the type of the job handed to JobService.onStartJob/onStopJob;
 * the app reads nothing from it, so it has no members.
 */
package com.firebase.jobdispatcher;

public interface JobParameters {
}
