/*
 * Collects error reports as text and sends them over an SSL socket to a fixed host and port.
 * initExceptionManager creates the single shared instance and makes it the default
 * uncaught-exception handler. addException turns a throwable into a report and queues it in
 * memory. trySendExceptions moves queued reports into the database up to a cap. When stored
 * reports already existed, it calls send, which writes every report as one message and deletes the
 * stored rows. send and close share the socket and stream fields.
 */
package com.tordavik.bombcatcher.tools;

import android.util.Log;

import com.tordavik.bombcatcher.comm.MessageManager;
import com.tordavik.bombcatcher.comm.tcpssl.SslTools;
import com.tordavik.bombcatcher.core.BombsweeperResources;
import com.tordavik.bombcatcherlite.Main;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;

public class ExceptionManager implements Thread.UncaughtExceptionHandler {

  public static final int CONNECTION_TIME_OUT = 3000;

  private final static String LOG_TAG = "ExceptionManager";
  /**
   * Caps stored reports: trySendExceptions reads at most this many rows and adds queued reports
   * only while stored plus added stays below it.
   */
  private final static int MAX_STORED_EXCEPTION = 10;

  private static ExceptionManager exceptionManager;

  private Thread.UncaughtExceptionHandler oldUncaughtExceptionHandler;
  private List<String> exceptions;
  private Main main;
  private String ip;
  private int port;
  private SSLSocket sc;
  protected Thread thread;
  protected OutputStream dos;

  private ExceptionManager(Main main, String ip, int port) {
    this.ip = ip;
    this.main = main;
    this.port = port;
    exceptions = new ArrayList<String>();
    // Read before initExceptionManager installs this instance, so it holds the previous handler
    // and uncaughtException can forward to it.
    oldUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
  }

  public static void initExceptionManager(Main main) {
    if (exceptionManager == null) {
      exceptionManager = new ExceptionManager(main, "crash-reports.example", 9191);
      Thread.setDefaultUncaughtExceptionHandler(exceptionManager);
    }
  }

  public static ExceptionManager getExceptionManager() {
    if (exceptionManager == null) {
      // Before initialization, each call returns a new unregistered instance, so reports added to
      // it are not kept.
      return new ExceptionManager(null, "", 0);
    }
    return exceptionManager;
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    addException(ex);
    // The previous handler still runs, which keeps the platform's usual crash handling.
    oldUncaughtExceptionHandler.uncaughtException(thread, ex);
  }

  public void addException(Throwable ex) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(baos);
    ex.printStackTrace(ps);

    String exceptionString = "";
    // The report starts with the class names of bombsweeperManager and bombsweeperIHM when they
    // are set, followed by the stack trace text.
    if (BombsweeperResources.getBombsweeperResources().bombsweeperManager != null) {
      exceptionString += BombsweeperResources.getBombsweeperResources().bombsweeperManager
          .getClass()
          + "\n";
    }
    if (BombsweeperResources.getBombsweeperResources().bombsweeperIHM != null) {
      exceptionString += BombsweeperResources.getBombsweeperResources().bombsweeperIHM.getClass() + "\n";
    }
    exceptionString += baos.toString();

    Log.e(LOG_TAG, "addException() " + exceptionString);

    exceptions.add(exceptionString);
  }

  public synchronized void trySendExceptions() {
    Log.i(LOG_TAG, "trySendExceptions");
    // On ajoute les exceptions stockées en base de données
    List<String> exceptionStored = BombsweeperResources.getBombsweeperResources().getDAO()
        .getExceptionList(MAX_STORED_EXCEPTION);
    // Queued reports are stored only while room remains: with 7 stored and 5 queued, indices 0 to
    // 2 are stored, and index 3 stops the loop at 7+3 = 10.
    for (int index = 0; index < exceptions.size()
        && exceptionStored.size() + index < MAX_STORED_EXCEPTION; index++) {
      String exception = exceptions.get(index);
      BombsweeperResources.getBombsweeperResources().getDAO().addException(exception);
    }
    exceptions.addAll(exceptionStored);

    // Sending needs rows that were stored before this call; reports saved just now into an empty
    // table wait for the next call.
    if (exceptionStored.size() > 0) {
      for (String exception : exceptions) {
        Log.i(LOG_TAG, "exception=" + exception);
      }
      Log.i(LOG_TAG, "trySendExceptions start");
      send();
    }
    // What was not sent now stands in the database, which the next call reads.
    exceptions.clear();
  }

  /**
   * If the connection fails, nothing is sent, and both the in-memory list and the stored rows are
   * kept; trySendExceptions then clears the list, whose entries are stored.
   */
  public void send() {
    try {
      sc = SslTools.getSocket(main, ip, port);
      if (sc != null) {
        dos = sc.getOutputStream();
      }
    } catch (Exception ex) {
      Log.e(LOG_TAG, ex.toString());
    }
    if (sc != null && dos != null) {
      try {
        String message = MessageManager.ARGUMENT_SEPARATOR + MessageManager.INFO_TYPE_EXCEPTION
            + MessageManager.ARGUMENT_SEPARATOR + MessageManager.INFO_DETAIL_NEW_EXCEPTION;
        for (String exception : exceptions) {
          message += MessageManager.ARGUMENT_SEPARATOR + exception;
        }
        message += MessageManager.MESSAGE_SEPARATOR;
        dos.write(message.getBytes());
        Log.i(LOG_TAG, "run() write");
        BombsweeperResources.getBombsweeperResources().getDAO()
            .deleteExceptions();
        Log.i(LOG_TAG, "run() delete");
      } catch (Exception ex) {
        Log.e(LOG_TAG, "run() " + ex.toString());
      } finally {
        exceptions.clear();
        thread = null;
        this.close();
      }
    }
  }

  public String getAddress() {
    // Needs an open socket; sc is null once close has run.
    return sc.getLocalAddress().toString();
  }
  
  /**
   * Each step has its own try, so a failing stream close still lets the socket close. The fields
   * are nulled so a second call finds nothing to close.
   */
  public synchronized void close() {
    try {
      if (dos != null) {
        dos.close();
        dos = null;
      }
    } catch (Exception ex) {
      Log.e(LOG_TAG, "close() " + ex.toString());
    }
    try {
      if (sc != null) {
        sc.shutdownInput();
      }
    } catch (Exception ex) {
      Log.e(LOG_TAG, "close() " + ex.toString());
    }
    try {
      if (sc != null) {
        sc.close();
        sc = null;
      }
    } catch (Exception ex) {
      Log.e(LOG_TAG, "close() " + ex.toString());
    }
  }
}
