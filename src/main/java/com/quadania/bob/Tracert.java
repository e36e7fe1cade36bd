/*
 * Runs a traceroute by launching the system ping once per hop with a rising TTL, then sends the
 * collected hops to Unity. executeTraceroute resets the shared state and starts the first
 * ExecutePingAsyncTask. Each task's onPostExecute starts the next one, so hops run one after
 * another. The hop number, finished count, last elapsed time, target address and accumulated
 * result live on the outer object and every task shares them, so calling executeTraceroute again
 * during a trace resets the state the running chain uses. Each hop also arms a TimeOutAsyncTask
 * that cancels the hop if it has not finished after TIMEOUT.
 */
package com.quadania.bob;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;

public class Tracert {

    /**
     * Per-hop limit in milliseconds, passed to Handler.postDelayed: 30000 is 30 seconds.
     */
    private final static int TIMEOUT = 30000;
    private final static String PING = "PING";
    private final static String SMALL_FROM_PING = "from";
    private final static String FROM_PING = "From";
    private final static String TIME_PING = "time=";
    private final static String PARENTHESE_OPEN_PING = "(";
    private final static String PARENTHESE_CLOSE_PING = ")";
    private final static String UNREACHABLE_PING = "100%";
    private final static String EXCEED_PING = "exceed";
    private final static String TAG = "Tracert";

    /**
     * Static, so one pending timeout is shared by all Tracert instances, and each newly armed
     * timeout removes the previous one.
     */
    private static Runnable runnableTimeout = null;

    private Handler handlerTimeout;
    private int ttl;
    private String urlToPing;
    private String ipToPing;
    /**
     * Number of hops that completed without ending the trace; the timeout compares it with its own
     * hop number.
     */
    private int finishedTasks;
    /**
     * Milliseconds from starting this hop's ping to the last output line holding "From" or "from";
     * stays 0 when no such line appears.
     */
    private float elapsedTime;
    /**
     * Gains "ip_time_" for each recorded hop, e.g. hop A at 3.5 ms and hop B with no reply give
     * "A_3.5_B_*_".
     */
    private String tracertResult;

    public void executeTraceroute(String urlToPing, int TTLMAX) {
        ttl = 1;
        finishedTasks = 0;
        this.urlToPing = urlToPing;
        tracertResult = "";
        // Only the first hop starts here; each later hop is started from the previous hop's
        // onPostExecute.
        new ExecutePingAsyncTask(TTLMAX).execute();
    }

    /**
     * Takes the whole ping output, not one line. After "From" and the space after it (the +5), a
     * parenthesised part gives the address inside it. Otherwise the text up to the next newline is
     * cut at a colon if it has one, else at the first space: "From HOST icmp_seq=1 Time to live
     * exceeded" gives HOST. A newline is always found, because launchPing ends every line with
     * one.
     */
    private String parseIpFromPing(String pingLine) {
        String parsedIp = "";

        if (pingLine.contains(FROM_PING)) {
            String tempGoodLine = pingLine.substring(pingLine.indexOf(FROM_PING) + 5);
            if (tempGoodLine.contains(PARENTHESE_OPEN_PING)) {
                parsedIp = tempGoodLine.substring(tempGoodLine.indexOf(PARENTHESE_OPEN_PING) + 1,
                        tempGoodLine.indexOf(PARENTHESE_CLOSE_PING));
            } else {
                String tmp = tempGoodLine.substring(0, tempGoodLine.indexOf("\n"));
                if (tmp.contains(":")) {
                    parsedIp = tmp.substring(0, tmp.indexOf(":"));
                } else {
                    parsedIp = tmp.substring(0, tmp.indexOf(" "));
                }
            }
        } else if (pingLine.contains(SMALL_FROM_PING)) {
            // The target's own reply: its address is the one in the header.
            parsedIp = pingLine.substring(pingLine.indexOf(PARENTHESE_OPEN_PING) + 1, pingLine.indexOf(PARENTHESE_CLOSE_PING));
        }
        // A hop that sent no reply at all has no address, so it is never taken for the target.
        return parsedIp;
    }

    /**
     * Reads the resolved target address from the first parentheses in the header, e.g. "PING host
     * (ADDR) 56(84) bytes of data." gives ADDR.
     */
    private String parseIpToPingFromPing(String pingLine) {
        String parsedIpToPing = "";

        if (pingLine.contains(PING)) {
            parsedIpToPing = pingLine.substring(pingLine.indexOf(PARENTHESE_OPEN_PING) + 1,
                    pingLine.indexOf(PARENTHESE_CLOSE_PING));
        }
        return parsedIpToPing;
    }

    private String parseTimeFromPing(String pingLine) {
        String parsedTime = "";
        // The +5 skips "time=", so "time=12.3 ms" gives "12.3". The number must be followed by a
        // space; otherwise indexOf returns -1, substring throws, and doInBackground's catch ends
        // the trace.
        if (pingLine.contains(TIME_PING)) {
            String tempGoodLine = pingLine.substring(pingLine.indexOf(TIME_PING) + 5);
            parsedTime = tempGoodLine.substring(0, tempGoodLine.indexOf(" "));
        }
        return parsedTime;
    }

    private class ExecutePingAsyncTask extends AsyncTask<Void, Void, String> {
        /**
         * Own flag, separate from AsyncTask's cancel state: true means this hop is the last, so
         * onPostExecute sends the result to Unity instead of starting another hop.
         */
        private boolean isCancelled;
        private int maxTTL;
        /**
         * The running ping process, kept on the task so the timeout can destroy it.
         */
        private Process ping;

        public ExecutePingAsyncTask(int TTLMAX) {
            maxTTL = TTLMAX;
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "";
            try {
                String pingLine = launchPing(urlToPing);
                String newIp = parseIpFromPing(pingLine);

                String averagePing = "";
                // A 100% loss without "exceed" means no reply at this TTL and is recorded as "*".
                // The last TTL uses ping's own time= where the reply has one. Other hops, and a
                // last hop that only reports the TTL exceeded, use the wall-clock time measured in
                // launchPing.
                if (pingLine.contains(UNREACHABLE_PING) && !pingLine.contains(EXCEED_PING))
                    averagePing = "*";
                else
                    averagePing = Float.toString(ttl == maxTTL && pingLine.contains(TIME_PING) ? Float.parseFloat(parseTimeFromPing(pingLine)) : elapsedTime);

                // One hop's entry, e.g. "HOST_12.5" or "HOST_*".
                result = newIp + "_" + averagePing;
                // The looked-up names are not kept. A failure in getByName throws into the catch
                // below and drops this hop.
                InetAddress addr = InetAddress.getByName(newIp);
                addr.getHostName();
                addr.getCanonicalHostName();

                // Reaching the target address recorded from the header at TTL 1 ends the trace.
                if (newIp.equals(ipToPing))
                    this.setCancelled(true);

                if (ttl == maxTTL)
                    this.setCancelled(true);

                Log.d(TAG, "Tracert doInBackground:" + result);
            } catch (Exception e) {
                // Any failure gives "" and ends the trace. onPostExecute then records nothing and
                // sends what the earlier hops found to Unity.
                result = "";
                this.setCancelled(true);
            }
            return result;
        }

        private String launchPing(String ip) throws Exception {
            String result = "";
            // Rejects an empty host, one starting with "-", and one containing whitespace, so the
            // value can only be a single host argument and never an option.
            String host = ip == null ? "" : ip.trim();
            if (host.isEmpty() || host.startsWith("-") || host.matches(".*\\s.*"))
                throw new IllegalArgumentException();
            // Used only in the log line below; the command actually run is the array.
            String arg = String.format("ping -c 1 -t %d ", ttl);
            Log.d(TAG, "tracert" + arg + ip);
            long oldTime = System.nanoTime();
            // Reset so that a hop with no reply line reports 0 rather than the previous hop's
            // time.
            elapsedTime = 0f;

            // Arms this hop's timeout before the blocking read below.
            // The pool, not the serial executor that this hop is running on, so it is armed now.
            new TimeOutAsyncTask(this, ttl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Asks for one echo request (-c 1) at this hop's TTL (-t). Because the command is an
            // array, ping runs directly with the host as its own argument.
            String[] command = {"ping", "-c", "1", "-t", String.valueOf(ttl), host};
            if ((ping = Runtime.getRuntime().exec(command)) != null) {
                BufferedReader pingReader = new BufferedReader(new InputStreamReader(ping.getInputStream()));
                String inputLine;

                try {
                    // Reads until ping closes its output. The finally block closes the reader and
                    // ends the process even when reading throws.
                    while ((inputLine = pingReader.readLine()) != null) {
                        result += inputLine + "\n";

                        if ((inputLine.contains(FROM_PING) || inputLine.contains(SMALL_FROM_PING))) {
                            // The nanosecond difference divided by 1E6 gives milliseconds:
                            // 12,500,000 ns becomes 12.5.
                            elapsedTime = (System.nanoTime() - oldTime) / 1E6F;
                        }
                    }
                } finally {
                    pingReader.close();
                    ping.destroy();
                }
            }

            // Output with no lines counts as failure, which ends the trace through
            // doInBackground's catch.
            if (result.equals(""))
                throw new IllegalArgumentException();

            // Only the first hop records the target address; later hops compare their address
            // against it.
            if (ttl == 1)
                ipToPing = parseIpToPingFromPing(result);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty result means the hop failed, and nothing is appended.
            if (!"".equals(result)) {
                tracertResult += result + "_";
            }

            // A last hop (target reached, TTL limit or failure) takes the else branch and sends
            // the collected result to Unity. That path leaves finishedTasks unchanged.
            if (!this.isCancelled) {
                try {
                    if (!"".equals(result)) {
                        Log.d(TAG, "Tracert Execute:" + result);
                        if (ttl < maxTTL) {
                            ttl++;
                            new ExecutePingAsyncTask(maxTTL).execute();
                        }
                    }
                    // Counts every hop that completes without being cancelled. While hop k runs the
                    // count is k - 1, which the timeout checks.
                    finishedTasks++;
                } catch (Exception ex) {

                }
            } else {
                Log.d(TAG, "Tracert Finish:" + tracertResult);
                UnityPlayer.UnitySendMessage("Main Camera", "SetTracertResult", tracertResult);
            }
            super.onPostExecute(result);
        }

        private void onException(Exception ex) {
            finishedTasks++;
        }

        public void setCancelled(boolean isCancelled) {
            this.isCancelled = isCancelled;
        }
    }

    private class TimeOutAsyncTask extends AsyncTask<Void, Void, Void> {
        private ExecutePingAsyncTask task;
        private int ttlTask;

        public TimeOutAsyncTask(ExecutePingAsyncTask task, int ttlTask) {
            this.task = task;
            this.ttlTask = ttlTask;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Created on first use inside onPostExecute, which runs on the main thread, so the
            // Handler posts to the main looper.
            if (handlerTimeout == null)
                handlerTimeout = new Handler();

            if (runnableTimeout != null)
                handlerTimeout.removeCallbacks(runnableTimeout);

            runnableTimeout = new Runnable() {
                @Override
                public void run() {
                    if (task != null) {
                        // Acts only if this hop has not finished when the delay ends.
                        if (ttlTask == finishedTasks + 1) {
                            task.setCancelled(true);
                            // A hop stopped while it runs gets no onPostExecute: its ping is ended
                            // and the result so far goes to Unity here.
                            if (task.cancel(true)) {
                                // Reached only when cancel succeeded. cancel returns false once a
                                // hop has finished, e.g. a last hop that already sent its result
                                // through onPostExecute while finishedTasks stayed unchanged, so
                                // that result is not sent twice.
                                if (task.ping != null)
                                    task.ping.destroy();
                                UnityPlayer.UnitySendMessage("Main Camera", "SetTracertResult", tracertResult);
                            }
                        }
                    }
                }
            };

            // The delay counts from when this timeout task posts back, not from the ping launch.
            handlerTimeout.postDelayed(runnableTimeout, TIMEOUT);
            super.onPostExecute(result);
        }
    }

    /**
     * Returns true without checking the network.
     */
    public boolean hasConnectivity() {
        return true;
    }
}
