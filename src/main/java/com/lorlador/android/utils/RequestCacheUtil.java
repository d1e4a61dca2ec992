/*
 * Keeps two process-wide, synchronized records of requests. A list marks requests in flight so a
 * duplicate can be spotted, and a map holds when each request file was last fetched, which counts
 * as fresh for one hour. clearCache empties both.
 */
package com.lorlador.android.utils;

import java.util.ArrayList;
import java.util.HashMap;

public class RequestCacheUtil {
    
    private static final String TAG = RequestCacheUtil.class.getSimpleName();
    
    private static ArrayList<String> sRequestSubmitted = new ArrayList<String>();
    private static HashMap<String, Long> sRequestTimeMap = new HashMap<String, Long>();
    private static long ONE_HOUR = 1 * 60 * 60 * 1000;
    
    private static String[] EXPIRED_EXCEPTIONS = {"Uploads"};
    
    /**
     * Test-and-set: returns false and records the request the first time, then true until
     * removeRequest or clearCache drops it.
     */
    public synchronized static boolean requestSubmitted(String request) {
        boolean isSubmitted = true;
        if (!sRequestSubmitted.contains(request)){
            isSubmitted = false;
            sRequestSubmitted.add(request);
        }
       
        return isSubmitted;
    }
    
    public synchronized static void removeRequest(String request) {
        sRequestSubmitted.remove(request);
    }
    
    public synchronized static void putRequestTime(String requestFile) {        
        sRequestTimeMap.put(requestFile, System.currentTimeMillis());
    }
    
    /**
     * Returns true when no time is recorded or the recorded time is an hour or more old, e.g.
     * 3,600,000 ms after putRequestTime it is expired.
     */
    public synchronized static boolean expired(String requestFile) {
        boolean expired = true;
        if (sRequestTimeMap.containsKey(requestFile)) {           
            long requestTime = sRequestTimeMap.get(requestFile).longValue();            
            if ((System.currentTimeMillis() - requestTime) < ONE_HOUR) {
                expired = false;
            }            
        }
        return expired;
    }
    
    public synchronized static void removeCache(String requestFile) {        
        sRequestTimeMap.remove(requestFile);
    }
    
    public synchronized static void clearCache() {
        sRequestTimeMap.clear();
        sRequestSubmitted.clear();
    }
    
    /**
     * Matches only the exact name "Uploads".
     */
    public synchronized static boolean isException (String requestFile) {
        boolean exception = false;
        for (int i=0; i < EXPIRED_EXCEPTIONS.length; i++) {
           if (EXPIRED_EXCEPTIONS[i].equals(requestFile)) {
               exception = true;
               break;
           }
        }
        return exception;
    }
}
