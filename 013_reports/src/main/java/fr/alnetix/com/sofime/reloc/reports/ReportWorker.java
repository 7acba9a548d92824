/*
 * Runs report generation in the background. The constructor opens one connection, takes the
 * builders from a ReportFactory and starts a thread on loop. On each pass while the activator is
 * active, loop calls work, which asks every builder for pending mountpoint ids and builds each
 * one, logging and skipping failures. It then sleeps until just past the next minute. interrupt or
 * closing the activator ends the loop, which then closes the shared connection.
 */
package fr.alnetix.com.sofime.reloc.reports;

import gnu.trove.set.TIntSet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;

public final class ReportWorker {
  
  private final List<ReportBuilderAbstract> _builders;
  private final ReportService _service;
  private final ReportServiceActivator _activator;
  /**
   * Shared by the factory, every builder and every report; closed only when loop exits.
   */
  private Connection _conn;
  private Thread _thread;
  private ReportFactory _factory;
  
  ReportWorker(ReportService service) {

    _service = service;
    _activator=_service.getActivator();
    Logger log = getLogger();
    _conn=null;
    try {
      _conn= getDataSource().getConnection();
      
    }  catch (SQLException e) {
      log.error("ReportWorker: Could not get Connection from reportService DataSource");
    }
    // If no connection could be obtained, no thread is started and the builder list stays empty,
    // so the worker does nothing.
    if (_conn != null) {
      _factory = new ReportFactory(_conn, log, _service);
      _builders = _factory.getBuilders(this);
      _thread = new Thread(this::loop, "ReportWorker:"+Long.toHexString(System.currentTimeMillis()));
    _thread.start();
    } else {
      _builders = new ArrayList<>();
    }

  }
  
  Logger getLogger() {
    return _service.getLogger();
  }

  /**
   * Clearing _thread first makes a second call do nothing; the loop sees the interrupt either
   * through Thread.interrupted or as InterruptedException thrown by sleep.
   */
  void interrupt() {
    final Thread thread = _thread;
    if (thread != null) {
      _thread = null;
      thread.interrupt();
    }
  }

  DataSource getDataSource() {
    return _service.getDataSource();
  }
  
  private void loop() {
    final Logger log = getLogger();
    log.debug(getClass().getSimpleName()+" - {} - initializing.", Thread.currentThread().getName());
    int loopIterationCount = 0;
    boolean standby = false;
    // The thread starts inside the activator's constructor before _active is set, so the first
    // pass may log standby and switch to active after one sleep.
    while (!_activator.isClosed() && !Thread.interrupted()) {
      try {
        if (_activator.isActive()) {
          if (standby) {
            standby = false;
          }
          if (loopIterationCount < 1) {
            log.debug(getClass().getSimpleName()+" - {} - started.", Thread.currentThread().getName());
          }
          loopIterationCount++;
          work();

        } else if (!standby) {
          log.info(getClass().getSimpleName()+" - {} - standby.", Thread.currentThread().getName());
          standby = true;
        }
        sleep();
        
      } catch (RuntimeException e) {
        log.error("A failure occurred in the worker scheduling loop.", e);

      } catch (InterruptedException e) {
        break;
      }
    }
    close(_conn);
    log.info(getClass().getSimpleName()+" - {} - stopped.", Thread.currentThread().getName());
  }

  /**
   * Sleeps until 3 seconds past the next full minute.
   */
  public static void sleep() throws InterruptedException {
    // Example: at 45,000 ms into a minute, t is 15,000 and the thread sleeps 18,000 ms, waking 3 s
    // into the next minute; exactly on a minute boundary t is 60,000, giving a 63 s sleep.
    long t = 60000 - System.currentTimeMillis() % 60000;
    Thread.sleep(t + 3000);
  }
  
  private void work() {
    Logger log = getLogger();
    for (ReportBuilderAbstract builder : _builders) {
      TIntSet keys=null;
      try {
        keys = builder.find();

      } catch (IOException | RuntimeException e) {
        log.error("Failed to find report builder keys. ", e);
      }
      // A failed find leaves keys null, which is handled the same as having no pending request.
      if (keys == null || keys.isEmpty()) { 
        log.debug("ReportWorker "
        +builder.getReportType()+": not needed at this time.");
      } else {
        log.debug("ReportWorker: found {} report request(s).", keys.size());
        // Each id is built in its own try block, so one failing mountpoint does not stop the
        // others.
        for (int k : keys.toArray()) {
          try {
        	if (builder != null ) {  
              builder.build(k);
        	} else {
        	  log.error("builder ("+k+") was null");	
        	}
          } catch (IOException | RuntimeException e) {
            log.error("Failed to build report ("+k+"). ");
            log.error("-- "+e);
          }
        }
      }
    }
  }

  /**
   * Closes the given resource, ignoring any failure.
   * @param closeable the resource to close
   */
  public void close(AutoCloseable closeable) {
    ReportServiceActivator.close(closeable);
  }

  public AbstractReport getReport(String reportType, int mountpointId) throws IOException {
    return _factory.getReport(reportType, mountpointId);
  }
}
