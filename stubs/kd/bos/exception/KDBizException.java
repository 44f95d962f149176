package kd.bos.exception;

/** Stand-in for the report platform's business error. */
public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
