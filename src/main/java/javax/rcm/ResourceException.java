package javax.rcm;

/**
 * Thrown when a resource cannot give what is asked of it.
 */
public class ResourceException extends RuntimeException {
    public ResourceException(String message) {
        super(message);
    }
}
