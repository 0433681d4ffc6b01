/*
 * Declares two public string keys for a key-event action and extra, plus a private timeout of 500.
 */
package melrolin.gestaodocumental

private const val IMMERSIVE_FLAG_TIMEOUT = 500L
const val KEY_EVENT_ACTION = "key_event_action"
const val KEY_EVENT_EXTRA = "key_event_extra"
