/*
 * Runs a background thread that, once a day at 01:00 UTC, calls each registered alert processor in
 * turn and logs each processor's result. The constructor opens one JDBC connection from the
 * service's DataSource. It then starts the thread and registers two DatacleanerProcessorAlert
 * instances that share that connection. interrupt() stops the thread and closes the connection. On
 * each pass the loop checks the activator: when active it runs work() and sleeps until the next
 * 01:00 UTC; otherwise it polls every second in standby.
 */
package fr.alnetix.com.sofime.reloc.datacleaner;

import fr.alnetix.com.sofime.reloc.datacleaner.tools.SmartLogger;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.slf4j.Logger;

/**
 * Daemon worker that wakes up once a day and runs the data-cleaner processors,
 * which send alerts concerning the expats whose data is due for deletion.
 */
public final class DatacleanerWorker {
	private final DatacleanerService _service;
	private final DatacleanerServiceActivator _activator;
	/**
	 * Single connection shared by both processors and closed by interrupt(). It stays null if the
	 * DataSource throws, in which case no thread is started and no processor is registered.
	 */
	private java.sql.Connection _conn;
	/**
	 * Day thresholds handed to the first and second alert processors in the constructor.
	 */
	private static final int NUMBER_OF_DAYS_BEFORE_FIRST_ALERT = 150;
	private static final int NUMBER_OF_DAYS_BEFORE_SECOND_ALERT = 180;
	private static final int NUMBER_OF_DAYS_BEFORE_GDPR = 180;
	/**
	 * Daily wake-up time, applied in UTC by loop() through sleep().
	 */
	private static final int HOUR_OF_DAY = 1;
	private static final int MINUTE_OF_HOUR = 0;
	/**
	 * Worker thread. interrupt() sets it to null, so a second call does not interrupt it again.
	 */
	private Thread _thread;
	/**
	 * work() runs these in insertion order: first alert, then second alert.
	 */
	private final List<DatacleanerProcessorAbstract> _processors;

	/**
	 * CT.
	 * @param service
	 */
	DatacleanerWorker(final DatacleanerService service) {
		this._service = service;
		this._activator = this._service.getActivator();
		this._processors = (List<DatacleanerProcessorAbstract>) new ArrayList<DatacleanerProcessorAbstract>();
		final org.slf4j.Logger log = this.getLogger();
		log.debug(((this.getClass().getSimpleName() + " - ") + "constructor begins"));
		this._conn = null;

		try {
			// A SQLException here skips thread creation and processor registration, leaving the
			// worker with an empty processor list.
			this._conn = this.getDataSource().getConnection();
			if (this._conn != null) {
				// The thread name ends with the current epoch milliseconds in hex.
				this._thread = new Thread(this::loop, "DatacleanerWorker:" + Long.toHexString(System.currentTimeMillis()));
				this._thread.start();
				SmartLogger.log(this._activator, "datacleanerdaemon", " DatacleanerWorker Daemon has started");
				// The first alert uses the 150-day threshold with arguments 1 and true. The second
				// uses 180 days with 2 and false.
				final DatacleanerProcessorAbstract firstProcessor = new DatacleanerProcessorAlert("firstAlert", this, this._conn, this._service, DatacleanerWorker.NUMBER_OF_DAYS_BEFORE_FIRST_ALERT, 1, true, log);
				final DatacleanerProcessorAbstract secondProcessor = new DatacleanerProcessorAlert("secondAlert", this, this._conn, this._service, DatacleanerWorker.NUMBER_OF_DAYS_BEFORE_SECOND_ALERT, 2, false, log);
				this._processors.add(firstProcessor);
				this._processors.add(secondProcessor);
			} else {
				SmartLogger.log(this._activator, "datacleanerdaemon", " DatacleanerWorker Daemon did not start, that little lazy twat !");
				}
		}catch (SQLException e) {
			log.error("DatacleanerWorker: Could not get Connection from reportService DataSource" + e.getMessage());
		}
	}

	Logger getLogger() {
		return this._service.getLogger();
	}

	void interrupt() {
		// Copies the field to a local and clears it before interrupting, so repeated calls
		// interrupt the thread at most once.
		Thread thread = _thread;
		if (thread != null) {
			_thread = null;
			thread.interrupt();
		}
		if (_conn != null) {
			// Closed through the activator's static helper; the processors hold this same
			// connection.
			close(_conn);
		}

	}

	DataSource getDataSource() {
		return this._service.getDataSource();
	}

	/**
	 * Runs on the worker thread. Each pass runs work() if the activator is active, then sleeps
	 * until the next 01:00 UTC (a second while in standby). It exits when the activator closes or
	 * the thread is interrupted.
	 */
	private void loop() {
		final org.slf4j.Logger log = this.getLogger();
		log.debug(((this.getClass().getSimpleName() + " - ") + "loop begins"));
		// Counts passes in which work() ran. It drives the one-time "started" log and appears in
		// each pass's log line.
		int loopIterationCount = 0;
		boolean standby = false;

		// Thread.interrupted() clears the interrupt flag. An interrupt that lands during a sleep
		// ends the loop through the InterruptedException catch instead.
		while (!this._activator.isClosed() && !Thread.interrupted()) {
			SmartLogger.log("datacleanerdaemon", "DataCleaner loop n° " + loopIterationCount + " begins ");
			if (_conn != null) {

				try {
					if (this._activator.isActive()) {
						if (standby) {
							standby = false;
						}

						if (loopIterationCount < 1) {
							log.debug((((this.getClass().getSimpleName() + " - ") + "{} ") + "- started."), Thread.currentThread().getName());
						}

						++loopIterationCount;
						this.work();
					} else if (!standby) {
						log.info((((this.getClass().getSimpleName() + " - ") + "{} ") + "- standby."), Thread.currentThread().getName());
						standby = true;
					}

					// The thread starts while the activator is still being built: in standby it
					// waits a second, so the first run comes at start, not at the next 01:00.
					if (standby)
						Thread.sleep(1_000L);
					else
						DatacleanerWorker.sleep(TimeZone.getTimeZone("UTC"), DatacleanerWorker.HOUR_OF_DAY, DatacleanerWorker.MINUTE_OF_HOUR);
				} catch (final RuntimeException e) {
					// Runtime failures, including those thrown out of work(), are logged and the
					// loop goes on. Such a failure skips the sleep, so the next pass begins at
					// once.
					log.error("A failure occurred in the worker scheduling loop.", e);
				} catch (final InterruptedException e) {
					// An interrupt during either kind of sleep ends the loop.
					break;
				} catch (final Exception e) {
					// Any other checked exception is wrapped and rethrown, which ends the worker
					// thread.
					throw new RuntimeException(e);
				}
			} else {
				log.error(DatacleanerWorker.this.getClass().getSimpleName() + " : Could not get Connection from reportService DataSource. Null connection");

			}
			SmartLogger.log(this._activator, "datacleanerdaemon", (this.getClass().getSimpleName() + " - ") + "Datacleaner Daemon is created");		}

		log.info((((this.getClass().getSimpleName() + " - ") + "{} ") + "- stopped."), Thread.currentThread().getName());
	}

	/**
	 * Blocks until the next hour24:minute60 in tz, using today's slot if it is still ahead and
	 * tomorrow's otherwise. A null tz means the JVM default zone, and an hour or minute out of
	 * range throws IllegalArgumentException. Example in UTC for 01:00: at 14:30 the slot has
	 * passed, so wait = 01:00 + 24h − 14:30 = 10h30m; at 00:40 the wait is 20 minutes.
	 */
	public static void sleep(TimeZone tz, final int hour24, final int minute60) throws Exception {
		if (tz == null) {
			tz = TimeZone.getDefault();
		}

		if ((hour24 >= 0) && (hour24 <= 23)) {
			if ((minute60 >= 0) && (minute60 <= 59)) {
				final Calendar cal = Calendar.getInstance(tz, Locale.FRANCE);
				final long now = cal.getTimeInMillis();
				// Calendar fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND. The
				// date part stays today's date in tz.
				cal.set(11, hour24);
				cal.set(12, minute60);
				cal.set(13, 0);
				cal.set(14, 0);
				final long next = cal.getTimeInMillis();
				// if today's slot has passed, wait until the same time tomorrow
				final long wait = (next < now) ? (next + TimeUnit.DAYS.toMillis(1) - now) : (next - now);
				SmartLogger.log("datacleanerdaemon", "Datacleaner will sleep for " + wait);
				Thread.sleep(wait);
			} else
				throw new IllegalArgumentException("minute60: " + minute60);
		} else
			throw new IllegalArgumentException("hour24: " + hour24);
	}

	/**
	 * For each processor, in order, calls fetchExpats(), then processGDPR(), logs getResult(),
	 * then calls clear(). An IOException from processGDPR is logged and skips that processor's
	 * result log and clear(), but the next processor still runs. Exceptions from fetchExpats() are
	 * not caught here and reach loop().
	 */
	private void work() {
		final org.slf4j.Logger log = this.getLogger();
		log.debug(((this.getClass().getSimpleName() + " - ") + "work begins"));

		SmartLogger.log(this._activator, "datacleanerdaemon", (this.getClass().getSimpleName() + " - ") + "datacleaner Daemon wakes up.");

		for (DatacleanerProcessorAbstract processor : this._processors) {
			processor.fetchExpats();
			try {
				processor.processGDPR();
				SmartLogger.log(this._activator, "datacleanerdaemon.result", processor.getResult());
				processor.clear();
			} catch (final IOException e) {
				log.error("Something went wrong");
				log.error(e.toString());
			}
		}
	}

	/**
	 * Close the given closeable.
	 *
	 * @param closeable the closeable (can be null)
	 */
	public void close(final AutoCloseable closeable) {
		DatacleanerServiceActivator.close(closeable);
	}

}
