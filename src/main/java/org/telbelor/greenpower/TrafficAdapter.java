/*
 * Estimates whether enough network traffic is flowing by reading per-interface byte counters under
 * /sys/class/net and keeping a byte credit that erodes at a configured bitrate. A background
 * Runnable calls readTrafficCount in a loop and sleeps until mNextCheckTime. hasTraffic lets
 * callers force a fresh read when the last one is over a second old. Both paths go through the
 * synchronized readTrafficCount, which owns the two snapshot maps, the credit and the schedule.
 * The constructor starts monitoring only when the traffic preference is on, and
 * stopMonitoringTraffic clears the flag and interrupts the thread.
 */
package org.telbelor.greenpower;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;

import org.telbelor.greenpower.helpers.DebugHelper;

public class TrafficAdapter {

  private static final String SYS_CLASS_NET = "/sys/class/net/";
  
  private static final String CARRIER          = "/carrier";
  private static final String RX_BYTES = "/statistics/rx_bytes";
  private static final String TX_BYTES = "/statistics/tx_bytes";
  
  /**
   * Absolute wall-clock time in milliseconds at which the checker thread wakes for its next read;
   * readTrafficCount sets it at the end of every call, at least MIN_DURATION_SEC ahead.
   */
  private long mNextCheckTime;
  
  private boolean mIsMonitoring;

  private String mTag = this.getClass().getSimpleName();

  private boolean mHasTraffic = false;

  /**
   * Traffic credit in bytes. Each check adds the new traffic, subtracts bitrate times elapsed
   * time, then clamps the result to between 0 and getMaxBufferBytes. It is not cleared when
   * monitoring restarts.
   */
  private long mBufferBytes;
  private long mPreviousCheckTime;

  /**
   * Caps the credit at five minutes of traffic at the configured bitrate, so a large burst can
   * cover at most 300 seconds.
   */
  private static final long MAX_BUFFER_SEC = 5 * 60;
  private static final long MIN_DURATION_SEC = 30; // shortest time between two checks
  
  /**
   * Counters of the latest and the previous check, keyed by interface name. Deltas are taken
   * between the two, so the first read after a reset, with no previous map, counts no traffic.
   */
  private HashMap<String,InterfaceData> mInterfacesData;
  private HashMap<String,InterfaceData> mPreviousInterfacesData;
  private PreferencesAdapterSingleton mPrefs;
  private Thread mTrafficCheckerThread;

  /**
   * Fixed snapshot of one interface at one check: whether its carrier file was readable, and its
   * receive and transmit byte counters.
   */
  private class InterfaceData {
    protected final String mName;
    protected final boolean mIsUp;
    protected final long mRxBytes;
    protected final long mTxBytes;
    
    InterfaceData(String name, boolean isUp, long rxBytes, long txBytes) {
      mName = name;
      mIsUp = isUp;
      mRxBytes = rxBytes;
      mTxBytes = txBytes;
    }
  }
  
  public TrafficAdapter(Context context, PreferencesAdapterSingleton prefs) {
    mPrefs = prefs;
    if (mPrefs.isCheckTraffic()) {
      startMonitoringTraffic();
    }
  }

  /**
   * @return traffic threshold for activation (in bytes/s)
   */
  private long getBitrateBytesPerSec() {
    return kiloBitsPerSec2BytesPerSec(mPrefs.getTrafficBitrate());
  }
  
  /**
   * @return size of buffer before eroding starts (in bytes)
   */
  private long getMaxBufferBytes() {
    // At 128 kbit/s this is 16384 bytes/s * 300 = 4915200 bytes, about 4.7 MiB.
    return getBitrateBytesPerSec() * MAX_BUFFER_SEC;
  }

  /**
   * Start the traffic monitoring cycle.
   * A new thread will be created for this.
   */
  public void startMonitoringTraffic() {
    Log.i(mTag, "startMonitoringTraffic()");
    try {
      if (mTrafficCheckerThread != null && mTrafficCheckerThread.isAlive()) {
        Log.w(mTag, "Thread already alive");
        // A stop asked before may not have ended it yet: it keeps running.
        mIsMonitoring = true;
      }
      else {
        Log.v(mTag, "Starting new thread");
        // Clearing the check time and both snapshots makes the new thread's first read take the
        // MIN_DURATION_SEC branch and record a baseline without counting traffic.
        mIsMonitoring = true;
        mPreviousCheckTime = 0; // basic reset
        mInterfacesData = null;
        mPreviousInterfacesData = null;
        mTrafficCheckerThread = new Thread(new TrafficCheckerThread());
        mTrafficCheckerThread.start();
      }
    }
    catch (Exception e) {
      Log.w(mTag, "startMonitoring exception: " + e.getMessage());
    }
  }

  public void stopMonitoringTraffic() {
    Log.i(mTag, "stopMonitoringTraffic()");
    try {
      // Clearing the flag ends the loop at its next test; the interrupt cuts short a sleep that
      // could otherwise last minutes.
      mIsMonitoring = false;
      if (mTrafficCheckerThread != null) {
        mTrafficCheckerThread.interrupt();
      }
    }
    catch (Exception e) {
      Log.w(mTag, "stopMonitoring exception: " + e.getMessage());
    }            
  }

  public void onDestroy() {
    stopMonitoringTraffic();
  }
  
  /**
   * @return true if the buffered traffic still covers some streaming time
   * at the configured bitrate
   */
  public boolean hasTraffic() {
    // Rereads the counters only if the last read is more than a second old, so frequent callers
    // share one result; a read here also moves mNextCheckTime for the thread.
    if (System.currentTimeMillis() - mPreviousCheckTime > 1000) {
      readTrafficCount();
    }
    return mHasTraffic;
  }  
  
  private class TrafficCheckerThread implements Runnable {
    @Override
    public void run() {
      // Runs while both the preference and the monitoring flag are on; an interrupt just returns
      // to this test.
      while (mPrefs.isCheckTraffic() && mIsMonitoring) {
        try {
          readTrafficCount();
          // Sleeps in a loop because a sleep may end early, and stops waiting once the preference
          // is turned off.
          while (System.currentTimeMillis() < mNextCheckTime && mPrefs.isCheckTraffic()) {
            Thread.sleep(Math.max(0, mNextCheckTime - System.currentTimeMillis()));
          }
        }
        catch (InterruptedException ie) {
        }
      }
      Log.i(mTag, "Traffic thread exiting");
    } // end of run()
  }

  /*
   * Reads the byte counters of all network interfaces, updates the
   * traffic buffer and schedules the next check.
   */
  synchronized private void readTrafficCount() {
    if (Log.isLoggingEnabled()) {
      Log.v(mTag, "readTrafficCount() bitrate=" + getBitrateBytesPerSec()*8/1024 + " kbits/s");
    }
    long remainingStreamingSecs = 0;
    
    // Rotates the snapshots: the last map becomes the baseline, and a fresh map is filled for
    // every interface listed now.
    mPreviousInterfacesData = mInterfacesData;
    mInterfacesData = new HashMap<String,InterfaceData>();
    try {
      Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
      long totalDeltaBytes = 0L;
      while (ifaces.hasMoreElements()) {
        try {
          String iName =  ifaces.nextElement().getName();
          InterfaceData iData = new InterfaceData(iName, isUp(iName), getRxBytes(iName), getTxBytes(iName));
          mInterfacesData.put(iName, iData);
          if (mPreviousInterfacesData != null) {
            // An interface missing from the previous map yields null here, so deltaBytes throws
            // and the inner catch skips it. Its snapshot is already stored, so it counts from the
            // next check.
            InterfaceData previousIData = mPreviousInterfacesData.get(iName);
            // A counter that went down (reset) adds nothing rather than cancelling other traffic.
            totalDeltaBytes += Math.max(0, deltaBytes(iData, previousIData));
          }
        }
        catch (Exception e) {
        }
      }
      if (totalDeltaBytes < 0) {
        totalDeltaBytes = 0; // counters may decrease, ignore negative deltas
      }
      if (Log.isLoggingEnabled()) {
        Log.v(mTag, "totalDeltaBytes=" + humanReadableByteCount(totalDeltaBytes));
      }

      mBufferBytes += totalDeltaBytes;
      if (Log.isLoggingEnabled()) {
        Log.v(mTag, "mBufferBytes=" + humanReadableByteCount(mBufferBytes));
      }
      if (mPreviousCheckTime != 0) {
        long elapsedMilli = System.currentTimeMillis() - mPreviousCheckTime;

        // compensate traffic buffer for normal progression of time
        mBufferBytes -= getBitrateBytesPerSec() * elapsedMilli / 1000;
        // Below zero means the bitrate outran the traffic; above the cap, older bursts stop adding
        // time.
        mBufferBytes = Math.min(getMaxBufferBytes(), Math.max(0, mBufferBytes));
        
        if (Log.isLoggingEnabled()) {
          Log.v(mTag, "mBufferBytes=" + humanReadableByteCount(mBufferBytes));
          Log.v(mTag, "bytesPerSec=" + humanReadableByteCount(elapsedMilli == 0 ? 0 : totalDeltaBytes * 1000 / elapsedMilli) + "/s");
        }
        // Example at 16384 bytes/s: adding 1048576 bytes and then eroding 10 s leaves 1048576 -
        // 163840 = 884736 bytes, which gives 54 seconds, so the next check is 54 s away.
        remainingStreamingSecs = mBufferBytes / getBitrateBytesPerSec();
      }
      else {
        // The first read has no elapsed time to erode with, so it reports traffic and schedules
        // the next read 30 s later.
        remainingStreamingSecs = MIN_DURATION_SEC; // first check, arbitrary number seconds
      }      
      mPreviousCheckTime = System.currentTimeMillis();
            
      if (Log.isLoggingEnabled()) {
        Log.v(mTag, "delta: " + humanReadableByteCount(totalDeltaBytes)
                + ", /s" + " (" + humanReadableByteCount(mBufferBytes) + ", "
                + DebugHelper.printDuration(remainingStreamingSecs * 1000)
                + ")");
      }

      // Integer division makes any credit under one second of bitrate give 0 here, which turns the
      // answer false.
      if (remainingStreamingSecs > 0) {
        mHasTraffic = true;
      }
      else {
        mHasTraffic = false;
      }
          
      Log.d(mTag, "hasTraffic=" + mHasTraffic);
    }
    catch (Exception ex) {
      Log.w(mTag, "Exception: ", ex);
    }        
    // When an exception cut the read short, remainingStreamingSecs may still be 0 and mHasTraffic
    // keeps its earlier value; this floor keeps checks at least 30 s apart.
    if (remainingStreamingSecs < MIN_DURATION_SEC) {
      remainingStreamingSecs = MIN_DURATION_SEC;
    }
    mNextCheckTime = System.currentTimeMillis() + remainingStreamingSecs * 1000;
  } // end of readTrafficCount()

  /**
   * Counts an interface as up whenever its carrier file can be read, without reading its content;
   * any error means down.
   */
  private boolean isUp(String inter) {
    boolean isUp = false;
    try {
      StringBuilder filename = new StringBuilder();
      filename.append(SYS_CLASS_NET).append(inter).append(CARRIER);
      File f = new File(filename.toString());
      isUp = f.canRead();
    }
    catch (Exception ex) {
      Log.w(mTag, "TrafficAdapter isUp() exception" + ex);
    }    
    return isUp;
  } // end of isUp()
  
  private long getRxBytes(String inter) throws IOException {
    return readLong(inter, RX_BYTES);
  }

  private long getTxBytes(String inter) throws IOException {
    return readLong(inter, TX_BYTES);
  }

  /**
   * Reads the first line of a sysfs counter file as a decimal long. A missing file, an empty or
   * non-numeric line or any other failure yields 0, and the file is closed in every case.
   */
  private long readLong(String inter, String file) {
    long r = 0L;
    StringBuilder filename = new StringBuilder();
    filename.append(SYS_CLASS_NET).append(inter).append(file);
    RandomAccessFile raf = null;
    try {
      raf = getFile(filename.toString());
      r = Long.valueOf(raf.readLine());
    }
    catch (Exception e) {
      // NOP
    }
    finally {
      if (raf != null) {
        try {
          raf.close();
        }
        catch (IOException e) {
          // NOP
        }
      }
    }
    return r;
  } // end of readLong()
  
  private RandomAccessFile getFile(String filename) throws IOException {
    File f = new File(filename);
    return new RandomAccessFile(f, "r");
  }

  
  /**
   * Zero unless the carrier was readable in both snapshots; otherwise the larger of the receive
   * and transmit increases rather than their sum. For example, rx up 2000 and tx up 500 give 2000.
   * A reset counter gives a negative value, which the caller discards.
   */
  private long deltaBytes(InterfaceData newIData, InterfaceData oldIData) {

    boolean stillUp = true;
    if (!newIData.mIsUp || !oldIData.mIsUp) {
      stillUp = false;
    }
    

    long rxTrafficBytes = newIData.mRxBytes - oldIData.mRxBytes;
    long txTrafficBytes = newIData.mTxBytes - oldIData.mTxBytes;

    return
             !stillUp
           ? 0
           : Math.max(rxTrafficBytes, txTrafficBytes);
  } // end of deltaBytes
  
  /**
   * @param bytes
   * @return String
   */
  public String humanReadableByteCount(long bytes) {
    // Uses 1024-based units: 1536 gives exp = 1, prefix Ki and 1536 / 1024 = 1.5, so "1.5 KiB".
    // Values under 1024, negatives included, print as plain bytes.
    String s;

    int unit = 1024;
    if (bytes < unit) {
      s = bytes + " B";
    }
    else {
      int exp = (int) (Math.log(bytes) / Math.log(unit));
      String pre = ("KMGTPE").charAt(exp - 1) + "i";
      s = String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
    return s;
  } // end of humanReadableByteCount()
  
  public long getNextCheckTime() {
    return mNextCheckTime;
  }

  private static long kiloBitsPerSec2BytesPerSec(long kiloBitsPerSec) {
    // Counts 1024 bits per kilobit: 128 becomes 128 * 1024 / 8 = 16384.
    return kiloBitsPerSec * 1024 / 8;
  }


} // end of class
