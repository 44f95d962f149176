package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the report platform's id service: a new id each call. */
public class DBServiceHelper {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long genGlobalLongId() {
        return NEXT.incrementAndGet();
    }
}
