/*
 * Declares the MIDP player contract; its state constants rise with progress, from CLOSED at 0 and
 * UNREALIZED at 100 up to STARTED at 400.
 */
package javax.microedition.media;

/**
 * A MIDP player. States: UNREALIZED, then REALIZED after realize(), PREFETCHED after prefetch()
 * or stop(), STARTED after start(), CLOSED after close().
 */
public interface Player {
	int CLOSED = 0;
	int UNREALIZED = 100;
	int REALIZED = 200;
	int PREFETCHED = 300;
	int STARTED = 400;

	void realize() throws MediaException;

	void prefetch() throws MediaException;

	void start() throws MediaException;

	void stop() throws MediaException;

	void close();

	int getState();

	/** -1 plays for ever. */
	void setLoopCount(int count);
}
