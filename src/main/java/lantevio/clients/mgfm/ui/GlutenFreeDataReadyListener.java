/*
 * Callback signalling that data has become ready, carrying no arguments.
 */
package lantevio.clients.mgfm.ui;

public interface GlutenFreeDataReadyListener {
	public void onDataReady();
}
