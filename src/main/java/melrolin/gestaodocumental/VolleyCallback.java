package melrolin.gestaodocumental;

/**
 * Receives the reply text of a request made by Requ (or the error text when it fails).
 */
public interface VolleyCallback {
    void onSuccess(String result);
}
