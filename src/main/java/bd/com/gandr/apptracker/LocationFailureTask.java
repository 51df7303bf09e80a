/*
 * Runnable that reports a failed location lookup through the finder's callback, then calls finish
 * on it.
 */
package bd.com.gandr.apptracker;

final class LocationFailureTask implements Runnable {

    private LocationFinder finder;

    LocationFailureTask(final LocationFinder finder) {
        this.finder = finder;
    }

    @Override
    public final void run() {
        finder.callback.onUnableToDetermineLocation();
        finder.finish();
    }
}
