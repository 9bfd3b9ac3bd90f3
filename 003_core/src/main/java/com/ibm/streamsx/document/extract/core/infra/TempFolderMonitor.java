/*
 * Runs a background thread that keeps deleting old files from one folder. start checks the folder,
 * creates a fair lock and its condition, and launches a Worker; the thread and the caller share
 * only the volatile flags, the lock and the condition. Each round the Worker waits up to
 * m_sleepSeconds on the condition, checks that it can still write to the folder, then deletes each
 * regular file not modified for more than m_unmodifiedSeconds. stop sets m_stopping and signals
 * the condition so a waiting Worker wakes at once instead of sleeping out its interval.
 */
package com.ibm.streamsx.document.extract.core.infra;

import com.ibm.streamsx.document.extract.core.logging.DECoreLogger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

public class TempFolderMonitor
{
    private final static Logger s_logger = new DECoreLogger(TempFolderMonitor.class.getName());

    File m_folder;
    int  m_sleepSeconds;
    int  m_unmodifiedSeconds;

    volatile boolean m_running = false;
    volatile boolean m_stopping = false;

    Lock m_lock = null;
    Condition m_shutdown = null;
    Worker m_worker = null;

    /**
     * m_running is set by the Worker thread itself, so a call made just after a previous start may
     * not yet see it as running.
     */
    public void start(String folder, int sleepSeconds, int unmodifiedSeconds) throws Exception
    {
        if(m_running)
            throw new Exception("TempFolderMonitor is already running");

        m_sleepSeconds = sleepSeconds;
        m_unmodifiedSeconds = unmodifiedSeconds;

        m_folder = new File(folder);
        if(!m_folder.isDirectory())
            throw new Exception("Invalid input folder " + folder);

        m_lock = new ReentrantLock(true);
        m_shutdown = m_lock.newCondition();    

        // Cleared before the new thread starts so that a flag left over from an earlier stop does
        // not end the new Worker at once.
        m_stopping = false;
        m_worker = new Worker();
        m_worker.start();
    }

    boolean isRunning() { return m_running; }

    public void stop(boolean waitForIt)
    {
        if(m_worker == null)
            return;

        // The flag is set before the signal so that a Worker woken from await sees it at its next
        // check and leaves the loop.
        m_stopping = true;
        m_lock.lock();
        try {
            m_shutdown.signal();
        } finally {
            m_lock.unlock();
        }

        if(waitForIt) {
            try {
                // Waits at most one second and then returns whether or not the Worker has
                // finished; an interrupt just ends the wait.
                m_worker.join(1000);
            } catch (InterruptedException x) {}
        }
    }

    class Worker extends Thread
    {
        @Override
        public void run()
        {
            long current_time = 0;
            m_running = true;
            while(!m_stopping) {

                m_lock.lock();
                try 
                {
                    // Returns after m_sleepSeconds, or earlier when stop signals; an early wake-up
                    // without stop only starts the next scan sooner.
                    m_shutdown.await(m_sleepSeconds, TimeUnit.SECONDS);
                } 
                catch (InterruptedException e2) 
                {
                    m_stopping = true;
                } finally {
                    m_lock.unlock();
                }

                if(m_stopping)
                    break;

                // confirm we can write to the folder

                try
                {
                    // The timestamp of this fresh probe file is used as the current time, so file
                    // ages are measured against the file system's clock. If the file cannot be
                    // created or shows no timestamp, the round is skipped.
                    File f = File.createTempFile("test", "test", m_folder);
                    current_time = f.lastModified();
                    f.delete();
                    if(current_time == 0)
                    	throw new IOException("");
                }
                catch(IOException e)
                {
                    s_logger.warning("Folder monitor can not write to temporary folder");
                    continue;
                }

                File[] children = m_folder.listFiles();
                if (children == null) {
                    s_logger.warning("Temporary folder has been deleted, monitoring has stopped");
                    break;
                }
                // Check the stopping flag for each file to keep the shutdown response time low.
                for (File f : children) 
                {
                    if(m_stopping)
                        break;

                    if (!f.isFile())
                        continue;

                    long mod_time = f.lastModified();
                    if(mod_time == 0)
                        continue;

                    // Integer division truncates. For example, with current_time 100000 ms and
                    // mod_time 30000 ms the age is 70 seconds, and the file is deleted only if
                    // m_unmodifiedSeconds is below 70.
                    long seconds_diff = (current_time - mod_time) / 1000;
                    if(seconds_diff > m_unmodifiedSeconds)
                        f.delete();
                }
            }

            // Both flags are reset on exit so that start can be called again.
            m_running = false;
            m_stopping = false;
        }
    }
}
